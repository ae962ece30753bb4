#version 330 core
// One rounded rectangle per instance, in framebuffer pixels with a top-left origin. Locations
// follow KeybindOverlayBenchmarkRenderer.ensureInitialized: 0 the shared quad corner (-1..1),
// then per instance centre, half size, angle, radius, border, fill, stroke and clip.
layout(location = 0) in vec2 aCorner;
layout(location = 1) in vec2 aCenter;
layout(location = 2) in vec2 aHalfSize;
layout(location = 3) in float aAngle;
layout(location = 4) in float aRadius;
layout(location = 5) in float aBorder;
layout(location = 6) in vec4 aFill;
layout(location = 7) in vec4 aStroke;
layout(location = 8) in vec4 aClip;

uniform vec2 uScreen;

out vec2 vLocal;
flat out vec2 vHalfSize;
flat out float vRadius;
flat out float vBorder;
flat out vec4 vFill;
flat out vec4 vStroke;
flat out vec4 vClip;

void main() {
    // One pixel of margin leaves room for the antialiased edge.
    vec2 local = aCorner * (aHalfSize + 1.0);
    float c = cos(aAngle);
    float s = sin(aAngle);
    vec2 pixel = aCenter + vec2(local.x * c - local.y * s, local.x * s + local.y * c);
    gl_Position = vec4(pixel.x / uScreen.x * 2.0 - 1.0, 1.0 - pixel.y / uScreen.y * 2.0, 0.0, 1.0);
    vLocal = local;
    vHalfSize = aHalfSize;
    vRadius = aRadius;
    vBorder = aBorder;
    vFill = aFill;
    vStroke = aStroke;
    vClip = aClip;
}
