// Stand-in for Minecraft's GuiRenderer (not the real game).
package net.minecraft;

public class class_11228 {
}
