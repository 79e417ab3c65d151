// Dewarper vertex shader: places the hemisphere vertex with u_Matrix and passes its fisheye
// texture coordinate on, shifted by v_Padding.
uniform mat4 u_Matrix;
uniform vec2 v_Padding;

attribute vec4 a_Position;
attribute vec2 a_Texture;

varying vec2 v_TexCoord;

void main() {
    v_TexCoord = a_Texture + v_Padding;
    gl_Position = u_Matrix * a_Position;
}
