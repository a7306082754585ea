precision mediump float;
// the colour index and the cell index of each pixel (255: none, or a cell painted before)
uniform sampler2D PenMask;
uniform sampler2D PieceMask;
// the colour and the cell to mark painted
uniform float Pen;
uniform float Piece;
varying vec2 v_TexCoord;

void main() {
    float color = texture2D(PenMask, v_TexCoord).a * 255.0;
    float cell = texture2D(PieceMask, v_TexCoord).a * 255.0;
    bool hit = abs(color - Pen) < 0.5 && abs(cell - Piece) < 0.5;
    bool before = cell > 254.5 && color < 254.5;
    gl_FragColor = (hit || before) ? vec4(1.0) : vec4(0.0);
}
