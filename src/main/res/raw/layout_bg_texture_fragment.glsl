precision mediump float;
uniform sampler2D Bg;
varying vec2 v_TexCoord;

void main() {
    gl_FragColor = texture2D(Bg, v_TexCoord);
}
