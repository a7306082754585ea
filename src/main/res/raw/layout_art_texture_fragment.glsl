precision mediump float;
// the coloured picture, the line art, the painted cells (alpha 1) and the colour index mask
uniform sampler2D Texture;
uniform sampler2D Outline;
uniform sampler2D PieceMask;
uniform sampler2D PenMask;
// the selected colour, whose unpainted cells are shaded; -1 for none
uniform float Pen;
varying vec2 v_TexCoord;

void main() {
    if (texture2D(PieceMask, v_TexCoord).a > 0.5) {
        gl_FragColor = texture2D(Texture, v_TexCoord);
        return;
    }
    vec3 base = vec3(1.0);
    float color = texture2D(PenMask, v_TexCoord).a * 255.0;
    if (Pen >= 0.0 && abs(color - Pen) < 0.5) {
        base = vec3(0.8);
    }
    gl_FragColor = vec4(base * texture2D(Outline, v_TexCoord).rgb, 1.0);
}
