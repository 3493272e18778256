package com.talrerel.osmose.visualization.gdxengine.furniture.scene;

import com.badlogic.gdx.graphics.g3d.shaders.DefaultShader;
import com.badlogic.gdx.utils.Disposable;
import com.talrerel.osmose.visualization.gdxengine.shapes.FilterRegistry;

/**
 * Classe de gestion des rendus 3D.
 */
public final class RenderSettings implements Disposable {

    // FIELDS -------------------------------------------------------------------------------------------------------------
    public RenderableOptions node;
    public float opacity;
    public int state;
    public FilterRegistry.QualityLevel quality;
    /**
     * Not set by the constructor; it stays null until assigned.
     */
    public DefaultShader.Config shaderConfig;

    // CONSTRUCTEUR -------------------------------------------------------------------------------------------------------

    /**
     * Instancie un nouveau gestionnaire de rendu avec les valeurs suivantes :
     * <ul>
     * <li>aucun nœud de rendu assigné,</li>
     * <li>opacité nulle,</li>
     * <li>état par défaut assigné,</li>
     * <li>qualité par défaut assignée.</li>
     * </ul>
     */
    public RenderSettings() {

        // Opacity starts at 0, as the constructor doc says.
        this.opacity = 0;
        this.node = null;
        this.state = ComponentItems.LuminosityLevel.NONE;
        this.quality = FilterRegistry.QualityLevel.SCENE_HIGH;
    }

    // METHODS ------------------------------------------------------------------------------------------------------------
    @Override
    public void dispose() {

        // Only node and state are reset, and state is set to the literal 0, not to
        // LuminosityLevel.NONE. Quality, opacity and shaderConfig keep their values.
        this.node = null;
        this.state = 0;
    }
}
