package com.talrerel.osmose.visualization.gdxengine.core;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.badlogic.gdx.backends.android.AndroidFragmentApplication;
import com.talrerel.osmose.api.engine.Session;
import com.talrerel.osmose.visualization.gdxengine.layout.RenderState.RenderMode;
import com.talrerel.osmose.visualization.gdxengine.support.LabelRenderer.LabelConfig;

/**
 * The 3D view: a libGDX fragment whose application listener is the engine. The host gives the
 * engine's settings through newInstance and the AR session through setSession, before the view
 * is created (the engine takes the session's bridge in create()).
 */
public class EngineFragment extends AndroidFragmentApplication {
	private static final String RENDER_MODE = "renderMode";
	private static final String LAUNCH_FLAGS = "launchFlags";
	private static final String LABEL_SIZE = "labelSize";
	private static final String SCENE_FLAGS = "sceneFlags";
	private static final String UPDATE_CAMERA = "updateCamera";
	private static final String SAMPLES = "samples";

	/**
	 * The engine running in this view, once the view is created.
	 */
	public EngineListener engine;
	private Session session;

	public static EngineFragment newInstance(final RenderMode renderMode, final int launchFlags,
			final float labelSize, final int sceneFlags, final boolean updateCamera, final int samples) {
		final Bundle arguments = new Bundle();
		arguments.putString(RENDER_MODE, renderMode.name());
		arguments.putInt(LAUNCH_FLAGS, launchFlags);
		arguments.putFloat(LABEL_SIZE, labelSize);
		arguments.putInt(SCENE_FLAGS, sceneFlags);
		arguments.putBoolean(UPDATE_CAMERA, updateCamera);
		arguments.putInt(SAMPLES, samples);
		final EngineFragment fragment = new EngineFragment();
		fragment.setArguments(arguments);
		return fragment;
	}

	public void setSession(final Session session) {
		this.session = session;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		final Bundle arguments = getArguments();
		engine = new EngineListener(RenderMode.valueOf(arguments.getString(RENDER_MODE)),
				arguments.getInt(LAUNCH_FLAGS), new LabelConfig(arguments.getFloat(LABEL_SIZE)),
				arguments.getInt(SCENE_FLAGS), arguments.getBoolean(UPDATE_CAMERA),
				arguments.getInt(SAMPLES));
		engine.setSession(session);
		return initializeForView(engine);
	}
}
