// Replacement of the Wi-Fi camera SDK's ICommon (the SDK is not served by any registry).
// AndroidBridge implements it but uses none of its members, so it is empty.
package com.jieli.lib.stream.util;

public interface ICommon {
}
