/*
 * Renderer stand-in for libGDX's AndroidFragmentApplication (gdx-backend-android). There is no
 * GPU here: the fragment runs the engine's ApplicationListener on libGDX's headless backend, with
 * StandInGL20 as the GL context, so create/resize/render/pause/dispose and everything they drive
 * run; no pixel is drawn. Only the members the app calls are here.
 */
package com.badlogic.gdx.backends.android;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

public class AndroidFragmentApplication extends Fragment {

  /** What the hosting activity implements: the engine asks it to leave. */
  public interface Callbacks {
    void exit();
  }

  protected HeadlessApplication application;
  private ApplicationListener listener;
  private boolean paused;
  /** The size of the view, which Gdx.graphics reports as the surface size. */
  private volatile int width;
  private volatile int height;

  /**
   * Starts the listener on the headless loop (create, then render each frame) and returns the
   * view standing for the GL surface; its size reaches the listener as resize.
   */
  public View initializeForView(final ApplicationListener listener) {
    this.listener = listener;
    final com.badlogic.gdx.graphics.GL20 gl = StandInGL20.create();
    Gdx.gl = gl;
    Gdx.gl20 = gl;
    final HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
    config.updatesPerSecond = 60;
    final android.content.res.AssetManager assets = getActivity().getAssets();
    // Until the view is laid out, the surface has the size of the display, as on a device.
    width = getResources().getDisplayMetrics().widthPixels;
    height = getResources().getDisplayMetrics().heightPixels;
    application = new Loop(new ApplicationAdapter() {
      @Override
      public void create() {
        Gdx.graphics = sized(Gdx.graphics);
        Gdx.files = new AssetFiles(Gdx.files, assets);
        Gdx.input = routed(Gdx.input);
        listener.create();
        // As the Android backend does, the surface size is given once before the first frame.
        listener.resize(width, height);
      }

      @Override
      public void render() {
        listener.render();
      }

      @Override
      public void pause() {
        listener.pause();
      }

      @Override
      public void dispose() {
        listener.dispose();
      }
    }, config);
    return new SurfaceView(getActivity());
  }

  @Override
  public void onPause() {
    if (application != null && !paused) {
      paused = true;
      application.postRunnable(listener::pause);
    }
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    if (application != null && paused) {
      paused = false;
      application.postRunnable(listener::resume);
    }
  }

  @Override
  public void onDestroyView() {
    if (application != null) {
      // The headless loop ends: it calls pause and dispose on the listener. As the Android backend
      // waits for its GL thread, the view goes once that is done (a next engine starts after it).
      ((Loop) application).exitAndWait();
      application = null;
    }
    super.onDestroyView();
  }

  private final class SurfaceView extends View {
    SurfaceView(final Context context) {
      super(context);
    }

    /** Touches go to the engine's input processor on its loop, as the Android backend does. */
    @Override
    public boolean onTouchEvent(final android.view.MotionEvent event) {
      final int index = event.getActionIndex();
      final int pointer = event.getPointerId(index);
      final int x = (int) event.getX(index);
      final int y = (int) event.getY(index);
      if (application == null) {
        return false;
      }
      if (pointer == 0) {
        touchX = x;
        touchY = y;
        touched = event.getActionMasked() != android.view.MotionEvent.ACTION_UP
            && event.getActionMasked() != android.view.MotionEvent.ACTION_CANCEL;
      }
      switch (event.getActionMasked()) {
        case android.view.MotionEvent.ACTION_DOWN:
        case android.view.MotionEvent.ACTION_POINTER_DOWN:
          application.postRunnable(() -> processor.touchDown(x, y, pointer, com.badlogic.gdx.Input.Buttons.LEFT));
          return true;
        case android.view.MotionEvent.ACTION_MOVE:
          // A move carries every pointer that is down: each is dragged, as the Android backend does.
          for (int each = 0; each < event.getPointerCount(); each++) {
            final int id = event.getPointerId(each);
            final int movedX = (int) event.getX(each);
            final int movedY = (int) event.getY(each);
            if (id == 0) {
              touchX = movedX;
              touchY = movedY;
            }
            application.postRunnable(() -> processor.touchDragged(movedX, movedY, id));
          }
          return true;
        case android.view.MotionEvent.ACTION_UP:
        case android.view.MotionEvent.ACTION_POINTER_UP:
        case android.view.MotionEvent.ACTION_CANCEL:
          application.postRunnable(() -> processor.touchUp(x, y, pointer, com.badlogic.gdx.Input.Buttons.LEFT));
          return true;
        default:
          return false;
      }
    }

    @Override
    protected void onSizeChanged(final int width, final int height, final int oldWidth,
        final int oldHeight) {
      super.onSizeChanged(width, height, oldWidth, oldHeight);
      if (application != null) {
        application.postRunnable(() -> {
          AndroidFragmentApplication.this.width = width;
          AndroidFragmentApplication.this.height = height;
          listener.resize(width, height);
        });
      }
    }
  }

  /** The headless graphics, reporting the view's size and the GL stand-in. */
  /** The input processor the engine set, which the view's touches reach. */
  private volatile com.badlogic.gdx.InputProcessor processor = new com.badlogic.gdx.InputAdapter();
  /** The first pointer's last position and whether it is down. */
  private volatile int touchX, touchY;
  private volatile boolean touched;

  private com.badlogic.gdx.Input routed(final com.badlogic.gdx.Input input) {
    return (com.badlogic.gdx.Input) Proxy.newProxyInstance(com.badlogic.gdx.Input.class.getClassLoader(),
        new Class<?>[] {com.badlogic.gdx.Input.class}, (proxy, method, args) -> {
          switch (method.getName()) {
            case "setInputProcessor":
              processor = (com.badlogic.gdx.InputProcessor) args[0];
              return null;
            case "getInputProcessor":
              return processor;
            case "getX":
              return touchX;
            case "getY":
              return touchY;
            case "isTouched":
              return touched;
            default:
              try {
                return method.invoke(input, args);
              } catch (InvocationTargetException e) {
                throw e.getCause();
              }
          }
        });
  }

  private Graphics sized(final Graphics graphics) {
    return (Graphics) Proxy.newProxyInstance(Graphics.class.getClassLoader(),
        new Class<?>[] {Graphics.class}, (proxy, method, args) -> {
          switch (method.getName()) {
            case "getWidth": case "getBackBufferWidth":
              return width;
            case "getHeight": case "getBackBufferHeight":
              return height;
            case "getGL20":
              return Gdx.gl20;
            default:
              try {
                return method.invoke(graphics, args);
              } catch (InvocationTargetException e) {
                throw e.getCause();
              }
          }
        });
  }

  /** The headless application whose loop can be waited for. */
  private static final class Loop extends HeadlessApplication {
    Loop(final ApplicationListener listener, final HeadlessApplicationConfiguration config) {
      super(listener, config);
    }

    /** One input, as the Android backend hands out: the view's touches (Gdx.input once created). */
    @Override
    public com.badlogic.gdx.Input getInput() {
      return Gdx.input;
    }

    void exitAndWait() {
      exit();
      if (Thread.currentThread() != mainLoopThread) {
        try {
          mainLoopThread.join(5000);
        } catch (final InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
    }
  }
}
