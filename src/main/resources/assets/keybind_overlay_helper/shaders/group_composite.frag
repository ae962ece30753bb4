#version 330 core
// The group texture holds premultiplied colour; the whole group fades by uAlpha.
in vec2 vUv;

uniform sampler2D uTexture;
uniform float uAlpha;

out vec4 fragColor;

void main() {
    fragColor = texture(uTexture, vUv) * uAlpha;
}
