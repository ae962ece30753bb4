// Stand-in for Minecraft's ProjectionType (not the real game): how a projection matrix was made.
package net.minecraft;

public enum class_10366 {
    field_54953,
    field_54954
}
