/*
 * Holds one process-wide set of three services (ModelApp, FileApp and ControllerInterface) behind
 * static accessors. initialize must run before any accessor, because each accessor dereferences
 * the static instance and throws NullPointerException while it is null. Calling initialize again
 * clears the previous instance's references, then replaces it.
 */
package com.talrerel.osmose.core.model.application;

public class Model {

    private static Model instance;
    private ModelApp appImplementation;
    private FileApp fileApp;
    private ControllerInterface controller;

    public static void initialize(ModelApp appImplementation,
                                  FileApp fileApp,
                                  ControllerInterface controller) {
        if (instance != null)
            instance.free();

        instance = new Model(appImplementation, fileApp, controller);
    }

    private void free() {
        this.appImplementation = null;
        this.fileApp = null;
        this.controller = null;
    }

    private Model(ModelApp appImplementation,
                  FileApp fileApp,
                  ControllerInterface controller) {
        this.appImplementation = appImplementation;
        this.fileApp = fileApp;
        this.controller = controller;
    }

    /**
     * Despite its name, this returns the ModelApp service, not the Model itself.
     */
    public static ModelApp instance() {
        return instance.appImplementation;
    }

    public static FileApp files() {
        return instance.fileApp;
    }

    public static ControllerInterface controller() {
        return instance.controller;
    }

}
