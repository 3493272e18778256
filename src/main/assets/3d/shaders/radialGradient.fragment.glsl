#ifdef GL_ES
precision mediump float;
#endif
uniform vec4 u_innerColor;
uniform vec4 u_outerColor;
varying vec2 v_position;

void main() {
    gl_FragColor = mix(u_innerColor, u_outerColor, clamp(length(v_position), 0.0, 1.0));
}
