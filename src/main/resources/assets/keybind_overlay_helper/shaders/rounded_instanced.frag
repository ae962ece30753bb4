#version 330 core
// Signed distance to the rounded rectangle: fill inside, a stroke of vBorder pixels along the
// edge, one pixel of antialiasing, and nothing outside the clip (left, top, right, bottom).
in vec2 vLocal;
flat in vec2 vHalfSize;
flat in float vRadius;
flat in float vBorder;
flat in vec4 vFill;
flat in vec4 vStroke;
flat in vec4 vClip;

uniform vec2 uScreen;

out vec4 fragColor;

void main() {
    vec2 pixel = vec2(gl_FragCoord.x, uScreen.y - gl_FragCoord.y);
    if (pixel.x < vClip.x || pixel.y < vClip.y || pixel.x > vClip.z || pixel.y > vClip.w) {
        discard;
    }
    float radius = min(vRadius, min(vHalfSize.x, vHalfSize.y));
    vec2 q = abs(vLocal) - vHalfSize + radius;
    float distance = length(max(q, 0.0)) + min(max(q.x, q.y), 0.0) - radius;
    float coverage = clamp(0.5 - distance, 0.0, 1.0);
    if (coverage <= 0.0) {
        discard;
    }
    vec4 color = vFill;
    if (vBorder > 0.0) {
        color = mix(vStroke, vFill, clamp(0.5 - (distance + vBorder), 0.0, 1.0));
    }
    fragColor = vec4(color.rgb, color.a * coverage);
}
