#ifdef GL_ES
precision mediump float;
#endif
uniform vec3 u_luminosity;
uniform float u_contrast;

void main() {
    vec3 color = (vec3(0.75) + u_luminosity - 0.5) * u_contrast + 0.5;
    gl_FragColor = vec4(clamp(color, 0.0, 1.0), 1.0);
}
