#version 330 core
// A gradient quad vertex in framebuffer pixels (top-left origin) with its RGBA colour.
layout(location = 0) in vec2 aPosition;
layout(location = 1) in vec4 aColor;

uniform vec2 uScreen;

out vec4 vColor;

void main() {
    gl_Position = vec4(aPosition.x / uScreen.x * 2.0 - 1.0, 1.0 - aPosition.y / uScreen.y * 2.0, 0.0, 1.0);
    vColor = aColor;
}
