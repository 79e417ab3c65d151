// Dewarper fragment shader: samples the camera frame bound to texture unit 0.
precision mediump float;

uniform sampler2D u_TextureUnit;

varying vec2 v_TexCoord;

void main() {
    gl_FragColor = texture2D(u_TextureUnit, v_TexCoord);
}
