// Stand-in for Minecraft's CharInput (not the real game): a typed character and its modifiers.
package net.minecraft;

public record class_11905(int comp_4793, int comp_4794) {
}
