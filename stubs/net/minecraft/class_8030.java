// Stand-in for Minecraft's ScreenRect (not the real game): an integer rectangle in GUI pixels.
package net.minecraft;

public record class_8030(int comp_1193, int comp_1194, int comp_1195, int comp_1196) {
}
