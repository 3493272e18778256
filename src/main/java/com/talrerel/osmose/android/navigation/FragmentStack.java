package com.talrerel.osmose.android.navigation;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.contracts.content.ContentListener;
import com.talrerel.osmose.android.ui.screen.ScreenFragment.ScreenType;
import com.talrerel.osmose.android.util.ViewUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;

/**
 * Helper class to add a navigation stack to an activity.
 *
 * @param <ITEM> Model class of elements in the stack.
 */
public abstract class FragmentStack<ITEM> {

  /** Initial capacity of the stack and of the fragment cache. */
  private static final int STACK_MAX_SIZE = 5;

  /** Model elements for the navigation stack. */
  public final ArrayList<ITEM> items;

  /** Cache for instantiated fragments, so we don't create them each time. */
  public final Map<String, Fragment> fragments;

  /** Used to set if we can change fragment. */
  public boolean active;

  /** Used to switch between Fragment instances. */
  final ScreenType fragmentFactory;

  /** Android navigation container. */
  private final int containerId;

  /** Fragment manager provider, used to grab the current activity's fragment manager. */
  public final FragmentManagerProvider fragmentManagerProvider;

  /** Provides callbacks on screen navigation changes. */
  public final ContentListener<ITEM> contentListener;

  /**
   * Get an android Fragment for the stack item.
   *
   * @param item Item to get a Fragment for.
   * @return Fragment for the item.
   */
  abstract Fragment createFragment(ITEM item);

  /**
   * Instantiates a new fragment stack, restoring its items from the saved state if present.
   *
   * @param bundle saved instance state (no data at first creation)
   */
  @SuppressWarnings("unchecked")
  FragmentStack(
      final Bundle bundle,
      final int containerId,
      final ContentListener<ITEM> contentListener,
      final FragmentManagerProvider fragmentManagerProvider,
      final ScreenType fragmentFactory
  ) {
    super();
    // STACK_MAX_SIZE is only an initial capacity, so the stack can grow past five items.
    this.items = new ArrayList<>(STACK_MAX_SIZE);
    this.fragments = new HashMap<>(STACK_MAX_SIZE);

    this.containerId = containerId;
    this.active = true;
    this.fragmentFactory = fragmentFactory;
    this.fragmentManagerProvider = fragmentManagerProvider;
    this.contentListener = contentListener;

    // Restores only the items saved under "HIERARCHY_KEY". The fragment cache starts empty, so
    // fragments are created again on demand. The unchecked cast requires the saved value to be a
    // Collection of ITEM.
    if (bundle != null && bundle.containsKey("HIERARCHY_KEY")) {
      items.addAll((Collection<ITEM>) bundle.getSerializable("HIERARCHY_KEY"));
    }
  }

  /**
   * Pushes item and shows its fragment, doing nothing while inactive. With reset, the whole stack
   * is dropped first. If item is already in the stack, it and everything above it are dropped and
   * it is pushed again, which pops back to it.
   */
  public final void show(final ITEM item, final boolean reset) {
    if (!active) return;

    // Showing the top item again only notifies the listener and runs no transaction. An empty
    // stack never matches here, and a null item throws.
    if (item.equals(current())) {
      contentListener.onContentChanged(item, ViewUtils.Transition.FORWARD);
    } else {
      final FragmentManager fragmentManager = fragmentManagerProvider.fragmentManager();
      // Only the push path needs a fragment manager and throws without one.
      if (fragmentManager == null)
        throw new IllegalStateException("No fragment manager provider is present !");

      Integer position = null;
      boolean removedAbove = false;
      if (reset) {
        // removeAbove clamps -1 to 0, so the whole stack is removed.
        position = -1;
      } else if (items.contains(item)) {
        // The top item was handled above, so any match sits lower and at least two items go.
        // Example: with [A, B, C], show(A) removes all three, then pushes A, and removedAbove is
        // true.
        position = items.indexOf(item);
      }
      if (position != null) removedAbove = removeAbove(position, tagFor(item));

      items.add(item);
      String tag = tagFor(item);
      // Reuses the cached fragment for this tag. removeAbove keeps it because it matches the new
      // tag.
      Fragment fragment = fragments.get(tag);
      if (fragment == null) {
        fragment = createFragment(item);
      }
      tag = tagFor(item);
      fragments.put(tag, fragment);

      FragmentTransaction transaction = fragmentManager.beginTransaction();
      // A pop-back slides in the opposite direction, and the first screen gets no custom
      // animation.
      if (removedAbove) {
        transaction = transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right);
      } else if (items.size() > 1) {
        transaction = transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left);
      }
      transaction.replace(containerId, fragment, tag);
      transaction.commit();

      final int transition;
      // The listener gets BACKWARD after a pop, FORWARD after a push onto a non-empty stack, and 0
      // for the first screen.
      if (removedAbove) transition = ViewUtils.Transition.BACKWARD;
      else transition = items.size() <= 1 ? 0 : ViewUtils.Transition.FORWARD;
      contentListener.onContentChanged(item, transition);
    }
  }

  /**
   * Returns false when inactive or at root. Otherwise it shows the item below the top; because
   * that item is already in the stack, the listener gets a BACKWARD transition.
   */
  public final boolean goBack() {
    // 1 - Check if root.
    boolean canGoBack = false;
    if (active && !isRoot()) {
      final ITEM previous = items.get(items.size() - 2);
      show(previous, false);
      canGoBack = true;
    }
    return canGoBack;
  }

  public final ITEM current() {
    // Top of the stack, or null when it is empty.
    return items.isEmpty() ? null : items.get(items.size() - 1);
  }

  public final boolean isRoot() {
    // True for an empty stack or a single-item stack.
    return items.size() < 2;
  }

  public final void clear() {
    // Items and cache are emptied even without a fragment manager; the container's fragment is
    // touched only when one exists.
    items.clear();
    fragments.clear();
    final FragmentManager fragmentManager = fragmentManagerProvider.fragmentManager();
    if (fragmentManager != null) {
      final Fragment previousFragment = fragmentManager.findFragmentById(containerId);
      if (previousFragment != null) {
        fragmentManager.beginTransaction().remove(previousFragment).commitAllowingStateLoss();
      }
    }
  }

  /**
   * Removes the items from the given index to the top, dropping their cached fragments except the
   * one tagged with newTag.
   *
   * @return True if more than one item was removed.
   */
  private boolean removeAbove(final int index, final String newTag) {
    // Clamps the start into [0, size - 1], and an empty list gives 0. Example: with size 3, index
    // 1 removes indexes 1 and 2 and returns true, while index -1 removes everything.
    final int n = Math.max(0, Math.min(items.size() - 1, index));
    final ListIterator<ITEM> iterator = items.listIterator(n);
    int removed = 0;
    while (iterator.hasNext()) {
      removed++;
      final String tag = tagFor(iterator.next());
      // Keeps the fragment for newTag cached so the item being pushed can reuse it.
      if (!tag.equals(newTag)) {
        fragments.remove(tag);
      }
      iterator.remove();
    }
    // Removing a single item is not reported as a pop-back.
    return removed > 1;
  }

  /**
   * Clears the navigation stack when allowed.
   *
   * @return True if the stack was cleared.
   */
  public final boolean popToRoot(final boolean force) {
    // Without a fragment manager, or when neither force nor keepsStack() holds, the stack is
    // cleared and true is returned. Otherwise it returns whether items is empty and clears only
    // then.
    boolean reachedRoot = true;
    if (fragmentManagerProvider.fragmentManager() != null && (force || contentListener.keepsStack()))
      reachedRoot = items.isEmpty();
    if (reachedRoot) clear();
    return reachedRoot;
  }

  /**
   * Tags key both the fragment cache and the transaction, so items with equal tags share one
   * fragment.
   */
  public abstract String tagFor(ITEM item);

  public interface FragmentManagerProvider {
    FragmentManager fragmentManager();
  }
}
