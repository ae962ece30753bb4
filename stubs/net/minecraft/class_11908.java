// Stand-in for Minecraft's KeyInput (not the real game): a key event as the screens receive it.
package net.minecraft;

public record class_11908(int comp_4795, int comp_4796, int comp_4797) {
}
