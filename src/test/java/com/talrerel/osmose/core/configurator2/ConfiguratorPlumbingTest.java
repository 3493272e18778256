/*
 * Plain JUnit tests, with no Robolectric runner, for four helpers the configurator relies on.
 * ObservableAdapter.fromListener is fed by a fake Listenable whose removal handle counts calls.
 * SubscriptionRegistry is checked by tracking empty Disposables under tags. TaskScheduler is given
 * a daemon Timer and checked for runs and cancels by sleeping. SingleProjectExtractor is checked
 * for refusing anything but one project.
 */
package com.talrerel.osmose.core.configurator2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.Lists;
import com.talrerel.common.events.Listenable;
import com.talrerel.common.events.Observer;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.storage.errors.InvalidProjectException;

import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.subscribers.TestSubscriber;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * The plumbing the configurator's jobs rest on: engine streams turned into Flowables (scene
 * subscriptions), subscriptions kept by tag (presenter lifecycle), the idle timer's scheduler, and
 * the single project of an imported .proj file.
 */
public class ConfiguratorPlumbingTest {

    @Test
    public void engineStreamReachesSubscriberAndCancelRemovesObserver() throws Exception {
        final List<Observer<String>> observers = new ArrayList<>();
        final AtomicInteger removals = new AtomicInteger();
        // The fake stream records each observer it is given, and returns as its removal handle a
        // method reference that counts calls.
        final Listenable<String> stream = observer -> {
            observers.add(observer);
            return removals::incrementAndGet;
        };
        // Subscribing registers the one observer at index 0, which the test then fires directly.
        final TestSubscriber<String> subscriber = ObservableAdapter.fromListener(stream).test();
        observers.get(0).onChanged("click");
        // awaitCount waits until the value has been delivered before the assertion.
        subscriber.awaitCount(1);
        subscriber.assertValue("click");

        subscriber.cancel();
        // Cancelling the subscription calls the removal handle exactly once.
        assertEquals(1, removals.get());
    }

    @Test
    public void trackingUnderATagDisposesWhatTheTagHeld() {
        final SubscriptionRegistry registry = new SubscriptionRegistry();
        final Disposable first = Disposables.empty();
        final Disposable second = Disposables.empty();
        final Disposable other = Disposables.empty();
        // Tracking second under POIC disposes first, the disposable already held for that tag, and
        // leaves the POII entry alone.
        registry.track("POIC", first);
        registry.track("POII", other);
        registry.track("POIC", second);
        assertTrue(first.isDisposed());
        assertFalse(second.isDisposed());

        registry.disposeFor("POIC");
        assertTrue(second.isDisposed());
        assertFalse(other.isDisposed());
        // Disposing a tag that was never tracked does nothing and throws nothing.
        registry.disposeFor("unknown");

        registry.disposeAll();
        assertTrue(other.isDisposed());
    }

    @Test
    public void schedulerRunsAtOnceWithoutDelayAndCancelStopsAPendingTask() throws Exception {
        final TaskScheduler scheduler = new TaskScheduler();
        // A daemon Timer, so a task left over cannot keep the JVM alive; it is cancelled at the
        // end of the test.
        scheduler.timer = new Timer(true);
        final AtomicInteger runs = new AtomicInteger();
        final Runnable task = runs::incrementAndGet;

        // A zero delay runs the task inside postDelayed and leaves nothing pending.
        scheduler.postDelayed(task, 0L);
        assertEquals(1, runs.get());
        assertTrue(scheduler.pendingTasks.isEmpty());

        // The 200 ms task is cancelled, and the count is checked 400 ms later, well after it would
        // have run.
        scheduler.postDelayed(task, 200L);
        scheduler.cancel(task);
        TimeUnit.MILLISECONDS.sleep(400L);
        assertEquals(1, runs.get());

        // A 10 ms task has run within 300 ms and has been removed from pendingTasks.
        scheduler.postDelayed(task, 10L);
        TimeUnit.MILLISECONDS.sleep(300L);
        assertEquals(2, runs.get());
        assertTrue(scheduler.pendingTasks.isEmpty());
        scheduler.timer.cancel();
    }

    @Test
    public void importedFileMustHoldExactlyOneProject() throws Exception {
        final Project project = new Project();
        assertSame(project, SingleProjectExtractor.getInstance().apply(Lists.newArrayList(project)));
        try {
            SingleProjectExtractor.getInstance().apply(Lists.newArrayList(project, new Project()));
            fail();
        } catch (final InvalidProjectException e) {
            // The message carries the number of projects found, here 2.
            assertEquals("Extracted 2 projects from json file !", e.getMessage());
        }
    }
}
