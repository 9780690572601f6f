// Stand-in for io.fabric.sdk.android.Kit (Fabric SDK), which can't be had here.
package io.fabric.sdk.android;

public abstract class Kit {
}
