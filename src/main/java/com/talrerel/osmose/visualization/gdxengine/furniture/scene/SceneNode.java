package com.talrerel.osmose.visualization.gdxengine.furniture.scene;

import com.badlogic.gdx.math.Vector3;
import com.talrerel.modelkit.loading.events.Event;
import com.talrerel.osmose.visualization.gdxengine.furniture.BasepointRepresentation;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.util.RenderContext2;

/**
 * Base scene node holding the visibility flag; show and hide keep scene membership in step with
 * it.
 */
public abstract class SceneNode extends SceneBase {

	// FIELDS -------------------------------------------------------------------------------------------------------------
	// CONSTRUCTEUR -------------------------------------------------------------------------------------------------------
	/**
	 * Instancie un nouveau nœud de scène à la position 0,0,0.
	 */
	public SceneNode() {

		this.position.set(0, 0, 0);
	}

	// METHODS ------------------------------------------------------------------------------------------------------------

	/**
	 * Rends le nœud de scène visible.
	 */
	public void show() {

		this.visible = true;
		// Adds the node to the scene on every call, not only when it was hidden.
		scene.add(this);
	}

	/**
	 * Masque le nœud de scène.
	 */
	public void hide() {

		this.visible = false;
		// Clears the flag and detaches the node from the scene.
		detach();
	}

	/**
	 * Indique si le nœud de scène est rendu ou non.
	 */
	public boolean visible = true;

	/**
	 * Indique si le nœud de scène est interactif (si l’utilisateur peut l’interagir directement.)
	 * 
	 * @return Par défaut, faux.
	 */
	@Override
	public boolean isInteractive() {
		return false;
	}

	/**
	 * Précise l’orientation du noeud de scène (son comportement par rapport à un plan 3D, si nécessaire).
	 * 
	 * @param orientation Orientaiton du nœud de scène.
	 */
	@Override
	public void setOrientation(final Model3D.Orientation orientation) {}

	/**
	 * Applique le contexte de rendu passé, si nécessaire.
	 * 
	 * @param context Contexte de rendu à appliquer.
	 */
	public void applyContext(final RenderContext2 context) {}

	/**
	 * Indique si ce nœud de scène est un nœud de scène assigné à un modèle.
	 * 
	 * @return Vrai si ce nœud de scène a un modèle ; faux sinon.
	 */
	public abstract boolean isLoaded();

	/**
	 * Reconstruit le nœud de scène.
	 */
	public abstract void rebuild();

	/**
	 * Indique si ce nœud de scène peut être sélectionné. Si c’est le cas, appliquer le {@link Event}
	 * d’action à ce modèle.
	 * 
	 * @param performedEvent Evénement à appliquer à ce modèle.
	 * @return Vrai si ce modèle doit sélectionné dans la scène.
	 */
	public abstract boolean pick(final Event performedEvent);

	/**
	 * @return La représentation à laquelle ce nœud est rattaché ; aucune par défaut.
	 */
	public BasepointRepresentation getOwner() {
		// null means the node has no owner. SceneGroup bounds and render groups count only
		// children with no owner.
		return null;
	}

	@Override
	public abstract void dispose();

	/**
	 * Récupère l’offset du point de base de l’élément pour l’orientation passée.
	 *
	 * @param orientation Orientation pour laquelle évaluer l’offset du point de base.
	 * @return Par défaut, un vecteur nul.
	 */
	public Vector3 getOffset(final Model3D.Orientation orientation) {
		// A new vector is returned on each call, so callers may change it.
		return new Vector3();
	}
}
