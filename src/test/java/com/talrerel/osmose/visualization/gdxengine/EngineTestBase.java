package com.talrerel.osmose.visualization.gdxengine;

import android.support.v4.app.FragmentActivity;

import com.badlogic.gdx.Gdx;
import com.talrerel.osmose.visualization.gdxengine.command2.CommandFactory;
import com.talrerel.osmose.visualization.gdxengine.command2.EngineCommands;
import com.talrerel.osmose.visualization.gdxengine.core.EngineFragment;
import com.talrerel.osmose.visualization.gdxengine.layout.RenderState;
import com.talrerel.osmose.visualization.gdxengine.layout.SceneEngine;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertTrue;

/**
 * Starts the engine as the app does: the engine fragment in an activity, its listener run by the
 * renderer stand-in's loop. Calls into the engine go through its loop thread.
 */
public abstract class EngineTestBase {
  protected ActivityController<FragmentActivity> activity;
  protected EngineFragment fragment;

  @Before
  public void startEngine() throws Exception {
    activity = Robolectric.buildActivity(FragmentActivity.class).setup();
    fragment = EngineFragment.newInstance(RenderState.RenderMode.RENDER_MODE_VIEWER, 0x1, 1f, 0, false, 0);
    activity.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    waitFor(EngineCommands::isEngineReady);
  }

  @After
  public void stopEngine() {
    if (fragment.isAdded()) {
      activity.get().getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
    }
  }

  protected static SceneEngine engine() {
    return CommandFactory.instance.context;
  }

  /** Runs the call on the engine's loop and returns its result. */
  protected static <T> T onEngine(final Callable<T> call) throws Exception {
    final CountDownLatch done = new CountDownLatch(1);
    final AtomicReference<T> result = new AtomicReference<>();
    final AtomicReference<Exception> failure = new AtomicReference<>();
    Gdx.app.postRunnable(() -> {
      try {
        result.set(call.call());
      } catch (final Exception e) {
        failure.set(e);
      }
      done.countDown();
    });
    assertTrue("engine loop stalled", done.await(10, TimeUnit.SECONDS));
    if (failure.get() != null) {
      throw failure.get();
    }
    return result.get();
  }

  /** Waits (up to 10 s) for the condition, checked on the engine's loop once it runs. */
  protected static void waitFor(final Callable<Boolean> condition) throws Exception {
    final long end = System.currentTimeMillis() + 10000;
    while (System.currentTimeMillis() < end) {
      if (Gdx.app != null && Boolean.TRUE.equals(onEngine(condition))) {
        return;
      }
      Thread.sleep(20);
    }
    throw new AssertionError("condition not met in 10 s");
  }
}
