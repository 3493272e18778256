package com.talrerel.osmose.visualization.gdxengine;

import android.support.v4.app.FragmentActivity;

import com.badlogic.gdx.Gdx;
import com.talrerel.osmose.visualization.gdxengine.command2.CommandFactory;
import com.talrerel.osmose.visualization.gdxengine.command2.EngineCommands;
import com.talrerel.osmose.visualization.gdxengine.core.EngineFragment;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.layout.RenderState;
import com.talrerel.osmose.visualization.gdxengine.layout.SceneEngine;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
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
    fragment = EngineFragment.newInstance(RenderState.RenderMode.RENDER_MODE_VIEWER, 0x1, 1f, 0, true, 0);
    activity.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    waitFor(EngineCommands::isEngineReady);
  }

  @After
  public void stopEngine() {
    if (fragment.isAdded()) {
      activity.get().getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
    }
  }

  /** Copies an app asset or a test resource to a file, as the app's downloads are. */
  protected static File file(final String name, final InputStream in) throws Exception {
    final File file = new File(Files.createTempDirectory("engine").toFile(), name);
    try (InputStream source = in) {
      Files.copy(source, file.toPath());
    }
    return file;
  }

  /**
   * Loads the packaged table model with the test metadata (one slot, one anchor, one point of
   * interest) as furniture id, through EngineCommands as the app does.
   */
  protected Furniture2 loadTable(final long id) throws Exception {
    final Model3D<File> data = model("table" + id, "/engine/table.json", Model3D.Type.furniture);
    data.furnitureId = id;
    load(data);
    return onEngine(() -> engine().scene.findItemById(id));
  }

  /** A model request for the packaged model under the given name, with the test metadata. */
  protected static Model3D<File> model(final String name, final String metadata, final Model3D.Type type) throws Exception {
    final File model = file(name + ".g3dj", RuntimeEnvironment.getApplication().getAssets().open("3d/model/unity_table_repas.g3dj"));
    final Model3D<File> data = new Model3D<>("", model, type);
    data.modelFile = model;
    data.metadataFile = file(name + ".json", EngineTestBase.class.getResourceAsStream(metadata));
    data.id = name;
    return data;
  }

  /** Loads the request through EngineCommands.addModels, as the app does. */
  protected static void load(final Model3D<File> data) throws Exception {
    final CountDownLatch done = new CountDownLatch(1);
    final AtomicReference<Exception> failure = new AtomicReference<>();
    onEngine(() -> {
      EngineCommands.addModels(Collections.singletonList(data), false, done::countDown, e -> {
        failure.set(e);
        done.countDown();
      });
      return null;
    });
    assertTrue(done.await(10, TimeUnit.SECONDS));
    if (failure.get() != null) {
      throw failure.get();
    }
  }

  protected static SceneEngine engine() {
    return CommandFactory.instance.context;
  }

  /** Runs the call on the engine's loop and returns its result. */
  protected static <T> T onEngine(final Callable<T> call) throws Exception {
    final AtomicReference<T> result = new AtomicReference<>();
    assertTrue("engine loop stalled", runOnEngine(call, result, 30));
    return result.get();
  }

  /** Posts the call to the current loop; false when it has not run within the given seconds. */
  private static <T> boolean runOnEngine(final Callable<T> call, final AtomicReference<T> result, final long seconds)
      throws Exception {
    final CountDownLatch done = new CountDownLatch(1);
    final AtomicReference<Exception> failure = new AtomicReference<>();
    Gdx.app.postRunnable(() -> {
      try {
        result.set(call.call());
      } catch (final Exception e) {
        failure.set(e);
      }
      done.countDown();
    });
    if (!done.await(seconds, TimeUnit.SECONDS)) {
      return false;
    }
    if (failure.get() != null) {
      throw failure.get();
    }
    return true;
  }

  /**
   * Waits (up to 30 s) for the condition, checked on the engine's loop once it runs; a post to a
   * loop that has just stopped (the previous test's) is tried again on the current one.
   */
  protected static void waitFor(final Callable<Boolean> condition) throws Exception {
    final long end = System.currentTimeMillis() + 30000;
    final AtomicReference<Boolean> met = new AtomicReference<>();
    while (System.currentTimeMillis() < end) {
      if (Gdx.app != null && runOnEngine(condition, met, 1) && Boolean.TRUE.equals(met.get())) {
        return;
      }
      Thread.sleep(20);
    }
    throw new AssertionError("condition not met in 30 s");
  }
}
