package com.talrerel.osmose.visualization.gdxengine.layout;

/**
 * Engine lifecycle callbacks. The engine calls the onX set; each one routes by default to the
 * plain name that components override (onCreate to create and loadAssets, onUpdate to flush and
 * update, onRender to render, ...), so either side may be overridden.
 */
public interface ViewListener {

    default void onCreate() {
        create();
        loadAssets();
    }

    default void create() {
    }

    default void loadAssets() {
    }

    default void onResize(int width, int height) {
        resize(width, height);
    }

    default void resize(int width, int height) {
    }

    default void onBeforeUpdate() {
    }

    default void onUpdate() {
        flush();
        update();
    }

    default void flush() {
    }

    default void update() {
    }

    default void onBeforeRender() {
        onRenderStart();
    }

    default void onRenderStart() {
    }

    default void onRender() {
        render();
    }

    default void render() {
    }

    default void onAfterRender() {
    }

    default void onPause() {
        pause();
    }

    default void pause() {
    }

    default void onResume() {
        resume();
    }

    default void resume() {
    }

    default void onShow() {
    }

    default void onHide() {
        hide();
    }

    default void hide() {
    }

    default void onDispose() {
        onDestroy();
        dispose();
    }

    default void onDestroy() {
    }

    default void dispose() {
    }
}
