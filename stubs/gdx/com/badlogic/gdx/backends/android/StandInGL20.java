/*
 * GL stand-in for the renderer stand-in (see AndroidFragmentApplication): a GL20 that accepts
 * what the engine creates. Objects get fresh names, shaders compile and programs link, uniforms
 * and attributes are found, framebuffers are complete, reads leave blank (zero) pixels, and draw
 * calls do nothing.
 */
package com.badlogic.gdx.backends.android;

import com.badlogic.gdx.graphics.GL20;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

final class StandInGL20 {
  private StandInGL20() {
  }

  static GL20 create() {
    return (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[] {GL20.class},
        new Handler());
  }

  private static final class Handler implements InvocationHandler {
    private int nextName = 1;

    @Override
    public synchronized Object invoke(final Object proxy, final Method method, final Object[] args) {
      final String name = method.getName();
      switch (name) {
        case "glGenBuffer": case "glGenTexture": case "glGenFramebuffer":
        case "glGenRenderbuffer": case "glCreateShader": case "glCreateProgram":
        // Locations are fresh positive numbers on each call, even for a name already asked for or
        // one the program lacks, where GL gives one location per name and -1 for an unknown name.
        case "glGetUniformLocation": case "glGetAttribLocation":
          return nextName++;
        case "glGenBuffers": case "glGenTextures": case "glGenFramebuffers":
        case "glGenRenderbuffers": {
          final IntBuffer names = (IntBuffer) args[1];
          for (int i = 0; i < (Integer) args[0]; i++) {
            names.put(names.position() + i, nextName++);
          }
          return null;
        }
        case "glGetShaderiv": case "glGetProgramiv": {
          final int parameter = (Integer) args[1];
          ((IntBuffer) args[2]).put(0, parameter == GL20.GL_COMPILE_STATUS
              || parameter == GL20.GL_LINK_STATUS ? GL20.GL_TRUE : 0);
          return null;
        }
        case "glGetIntegerv": {
          final int parameter = (Integer) args[0];
          ((IntBuffer) args[1]).put(0, parameter == GL20.GL_MAX_TEXTURE_IMAGE_UNITS ? 16
              : parameter == GL20.GL_MAX_TEXTURE_SIZE ? 4096 : 0);
          return null;
        }
        case "glCheckFramebufferStatus":
          return GL20.GL_FRAMEBUFFER_COMPLETE;
        case "toString":
          return "StandInGL20";
        case "hashCode":
          return System.identityHashCode(proxy);
        case "equals":
          return proxy == args[0];
        default:
          break;
      }
      // All other calls, such as glGetError, glIsEnabled and glGetString, get zero, false or an
      // empty string rather than GL's real answer.
      final Class<?> type = method.getReturnType();
      if (type == String.class) {
        return "";
      }
      if (type == boolean.class) {
        return false;
      }
      if (type == int.class) {
        return 0;
      }
      if (type == float.class) {
        return 0f;
      }
      return null;
    }
  }
}
