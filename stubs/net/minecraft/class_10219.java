// Stand-in for Minecraft's TracyFrameCapturer (not the real game): passed to the frame flip, never read.
package net.minecraft;

public class class_10219 {
}
