// Stand-in for Minecraft's Keyboard handler (not the real game).
package net.minecraft;

public class class_309 {
}
