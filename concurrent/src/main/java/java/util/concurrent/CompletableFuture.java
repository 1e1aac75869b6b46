/*
 * Wraps the internals of CompletableFuture with reporting hooks that tell a
 * JavaFutureInstrumentation when a future is created, when it completes, when callbacks are
 * registered, scheduled, started and finished, and when async tasks run. Each future captures the
 * instrumentation and an enabled flag when initialized; every later hook checks that flag first.
 * Completion paths call cnmCompleting, which stores a completing context once through a VarHandle
 * compare-and-set. Pushing a completion records its executor and callback context on the
 * Completion; firing then brackets the user action with start and finish reports.
 * cnmStaticInitialize must run before any enabled future completes, and cnmInitialize before the
 * other hooks.
 */
package java.util.concurrent;

import cinnamon.agent.api.OriginalMethod;
import cinnamon.instrument.java.future.JavaFutureInstrumentation;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

public class CompletableFuture<T> {

    /**
     * Null while incomplete; otherwise a plain value or an AltResult, where a non-null ex marks
     * exceptional completion and a null ex stands for a null value.
     */
    volatile Object result;

    /**
     * Set once by cnmInitialize or cnmInitializeWithResult. While false, the hooks skip the
     * instrumentation and return EMPTY_CONTEXT, true, or nothing.
     */
    private boolean cnmEnabled;


    private JavaFutureInstrumentation cnmInstrumentation;
    /**
     * Public slot with no reads or writes in the code shown; callers outside this class may use
     * it.
     */
    public Object cnmMetadata = null;
    /**
     * Context recorded when this future completes, written by compare-and-set through CNM_CONTEXT
     * in cnmCompleting and read by cnmContext so dependents can be linked to it.
     */
    private volatile Object _cnmContext;

    /**
     * Used for futures that start incomplete: fetches the shared instrumentation, caches its
     * enabled flag for this future's lifetime, and reports creation. It must run before the other
     * hooks, because they call the instrumentation whenever cnmEnabled is true.
     */
    void cnmInitialize() {
        this.cnmInstrumentation = JavaFutureInstrumentation.get();
        this.cnmEnabled = cnmInstrumentation != null ? cnmInstrumentation.enabled() : false;
        if (cnmEnabled) {
            cnmInstrumentation.futureCreated(this);
        }
    }

    /**
     * Used for futures that already hold a result when created: reports creation and completion
     * back to back. It stores the completing context by plain write instead of the compare-and-set
     * that cnmCompleting uses.
     */
    void cnmInitializeWithResult() {
        this.cnmInstrumentation = JavaFutureInstrumentation.get();
        this.cnmEnabled = cnmInstrumentation != null ? cnmInstrumentation.enabled() : false;
        if (cnmEnabled) {
            cnmInstrumentation.futureCreated(this);
            Object c = cnmInstrumentation.futureCompleting(this);
            this._cnmContext = c == null ? NIL : c;
        }
    }

    // Context disable

    private volatile boolean _cnmContextDisabled = false;

    // Context managment

    private static VarHandle CNM_CONTEXT;

    /**
     * Looks up the VarHandle over _cnmContext that cnmCompleting uses. CNM_CONTEXT stays null
     * until this runs, so it must come before any enabled future completes; a failed lookup is
     * rethrown as ExceptionInInitializerError.
     */
    static void cnmStaticInitialize() {
        try {
            CNM_CONTEXT = MethodHandles.lookup().findVarHandle(CompletableFuture.class, "_cnmContext", Object.class);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Placeholder for holding Throwable instance
     */
    static final class AltResult {
        /**
         * Non-null when the future completed exceptionally; null when the AltResult encodes a null
         * normal value.
         */
        Throwable ex;
    }

    static final AltResult NIL = null;

    /**
     * Modes passed to tryFire: SYNC and NESTED run on the calling thread and ASYNC on an executor
     * thread. Only ASYNC is above zero, which is what the mode > 0 tests in cnmCallbackStarted and
     * cnmCallbackCompleted pick out.
     */
    static final int SYNC = 0;
    static final int ASYNC = 1;
    static final int NESTED = -1;

    /**
     * True only for an AltResult carrying a throwable. A plain value, or an AltResult whose ex is
     * null, counts as a normal result.
     */
    static boolean cnmExceptional(Object result) {
        return result instanceof AltResult r && r.ex != null;
    }

    /**
     * Called before a result is installed. When enabled, it asks the instrumentation for a
     * completing context and tries to compare-and-set it into the empty slot; false means the slot
     * already held a context, and the around methods then return false without proceeding. When
     * disabled it returns true, so completion always goes ahead.
     */
    boolean cnmCompleting() {
        if (cnmEnabled) {
            Object context = cnmInstrumentation.futureCompleting(this);
            return CNM_CONTEXT.compareAndSet(this, null, context == null ? NIL : context);
        }
        return true;
    }

    /**
     * Returns null while no context is stored, or once cnmDisableContext has set
     * _cnmContextDisabled, so such a future hands no context to its dependents.
     */
    Object cnmContext() {
        Object c = _cnmContext;
        return c != NIL && !_cnmContextDisabled ? c : null;
    }

    /**
     * Gives the context a dependent should see. For a join over two sources (dep non-null and
     * enabled), futureJoin merges both futures' contexts; otherwise it is this future's own
     * context.
     */
    Object cnmCompletingContext(CompletableFuture dep) {
        return cnmEnabled && dep != null ? cnmInstrumentation.futureJoin(this, dep, cnmContext(), dep.cnmContext()) : cnmContext();
    }

    /**
     * Sets the volatile flag read by cnmContext and returns this for chaining. Only context
     * propagation is affected; the instrumentation calls themselves continue.
     */
    public CompletableFuture<T> cnmDisableContext() {
        _cnmContextDisabled = true;
        return this;
    }

    // Completion

    final boolean aroundInternalComplete(Object r) {
        // Completion entry points share one gate: OriginalMethod.callBoolean is called only when
        // cnmCompleting returns true; otherwise false is returned and the call is skipped. The
        // five variants below follow the same pattern.
        return cnmCompleting() ? OriginalMethod.callBoolean() : false;
    }

    final boolean aroundCompleteNull() {
        return cnmCompleting() ? OriginalMethod.callBoolean() : false;
    }

    final boolean aroundCompleteValue(T t) {
        return cnmCompleting() ? OriginalMethod.callBoolean() : false;
    }

    final boolean aroundCompleteThrowable(Throwable x) {
        return cnmCompleting() ? OriginalMethod.callBoolean() : false;
    }

    final boolean aroundCompleteThrowable(Throwable x, Object r) {
        return cnmCompleting() ? OriginalMethod.callBoolean() : false;
    }

    final boolean aroundCompleteRelay(Object r) {
        return cnmCompleting() ? OriginalMethod.callBoolean() : false;
    }

    // Callback

    /**
     * Callback stored in CompletableFuture
     */
    static class Completion implements Runnable {
        /**
         * Executor the callback will run on. It is captured at push time by aroundTryPushStack or
         * by cnmExecuteNow, and the *With helpers read it to decide whether a start is reported.
         */
        volatile Executor cnmExecutor;
        /**
         * Context from cnmCallbackAdded when the callback was registered; cnmCallbackContext
         * reuses it instead of registering again.
         */
        volatile Object cnmCallbackContext;
        /**
         * Scheduling context, written before executor.execute so that an ASYNC run can read it in
         * cnmCallbackStarted.
         */
        volatile Object cnmScheduledContext;

        @Override
        public void run() {}
    }

    /**
     * Runs as a completion is pushed onto a future's stack and stores its registration context
     * before the push. A UniCompletion, including each bi-completion, registers on src with its
     * executor. A CoCompletion is the second-source half of a BiCompletion and is pushed on snd;
     * only non-joining (Or) bases record snd's context, in cnmSecondCallbackContext. AnyOf
     * registers with no executor.
     */
    final boolean aroundTryPushStack(Completion c) {
        if (c instanceof UniCompletion) {
            UniCompletion<?,?> d = ((UniCompletion<?,?>) c);
            // The executor is stored alongside the context so the later *With helpers use the same
            // executor the registration was made with.
            d.cnmExecutor = d.executor;
            d.cnmCallbackContext = d.src.cnmCallbackAdded(d.executor);
        } else if (c instanceof CoCompletion) {
            CoCompletion<?,?,?> e = ((CoCompletion<?,?,?>) c);
            // Joining bases (BiApply, BiAccept, BiRun, BiRelay) get snd's context merged in
            // through futureJoin at scheduling time, so nothing is recorded for them here.
            if (!e.base.cnmJoining)
                e.base.cnmSecondCallbackContext = e.base.snd.cnmCallbackAdded(e.base.executor);
        } else if (c instanceof AnyOf) {
            AnyOf<?> a = ((AnyOf<?>) c);
            a.cnmCallbackContext = a.src.cnmCallbackAdded(null);
        }
        // The push happens only after the contexts are stored, so a completion fired right after
        // it already carries them.
        return OriginalMethod.callBoolean();
    }

    // Execution

    /**
     * Pre-existing dependent action
     */
    static class UniCompletion<T, U> extends Completion {
        Executor executor;
        CompletableFuture<U> dep;
        CompletableFuture<T> src;

        /**
         * The scheduled context must be stored before execute, because the completion may start on
         * another thread at once and read cnmScheduledContext in ASYNC mode. It relies on the
         * executor and callback context having been recorded at push time.
         */
        static void cnmExecute(Executor executor, UniCompletion<?,?> c) {
            c.cnmScheduledContext = c.src.cnmCallbackScheduledWith(c);
            executor.execute(c);
        }

        /**
         * For completions built after the source is already done, which are never pushed and so
         * never pass through aroundTryPushStack. It records the executor and registration context
         * first, then the scheduled context, then dispatches; a failure in execute propagates to
         * the caller.
         */
        static void cnmExecuteNow(Executor executor, UniCompletion<?,?> c) {
            c.cnmExecutor = executor;
            c.cnmCallbackContext = c.src.cnmCallbackAdded(executor);
            c.cnmScheduledContext = c.src.cnmCallbackScheduledWith(c);
            executor.execute(c);
        }
    }
    /**
     * Pre-existing BiCompletion
     */
    static class BiCompletion<T,U,V> extends UniCompletion<T,V> {
        CompletableFuture<U> snd;
        /**
         * True for the variants that need both sources and false for the Or variants. It decides
         * whether snd's context is joined at scheduling or tracked as a second callback.
         */
        boolean cnmJoining;
        /**
         * Registration context on snd for the Or variants; cnmOrSwitch exchanges it with
         * cnmCallbackContext.
         */
        volatile Object cnmSecondCallbackContext;

        /**
         * Must run before the completion is pushed, since aroundTryPushStack and
         * cnmCallbackScheduledWith both branch on cnmJoining.
         */
        void cnmInitialize() {
            this.cnmJoining = this instanceof BiApply || this instanceof BiAccept || this instanceof BiRun || this instanceof BiRelay;
        }

        /**
         * Swaps src with snd and the two callback contexts, so the source that actually fired sits
         * in src and the *With helpers can report through it. A second call restores the previous
         * order.
         */
        void cnmOrSwitch() {
            CompletableFuture f = this.src;
            this.src = (CompletableFuture) this.snd;
            this.snd = f;
            Object c = this.cnmCallbackContext;
            this.cnmCallbackContext = this.cnmSecondCallbackContext;
            this.cnmSecondCallbackContext = c;
        }
    }

    /**
     * Pre-existing CoCompletion
     */
    static final class CoCompletion<T,U,V> extends Completion {
        BiCompletion<T,U,V> base;
    }

    /**
     * Registers a callback with the instrumentation and returns its context, or EMPTY_CONTEXT when
     * disabled.
     */
    Object cnmCallbackAdded(Executor executor) {
        return cnmEnabled ? cnmInstrumentation.futureCallbackAdded(this, executor) : JavaFutureInstrumentation.EMPTY_CONTEXT;
    }

    /**
     * A pushed completion already holds a registration context. A null completion means the
     * callback runs immediately, so a registration is made now with the given executor.
     */
    Object cnmCallbackContext(Completion c, Executor executor) {
        return c != null ? c.cnmCallbackContext : cnmCallbackAdded(executor);
    }

    /**
     * Reports a callback on this source future being scheduled, passing its registration context
     * and the completing context (joined with dep when dep is given).
     */
    Object cnmCallbackScheduled(Completion c, Executor executor, CompletableFuture dep) {
        return cnmEnabled ? cnmInstrumentation.futureCallbackScheduled(this, executor, cnmCallbackContext(c, executor), cnmCompletingContext(dep)) : JavaFutureInstrumentation.EMPTY_CONTEXT;
    }

    /**
     * Only joining bi-completions pass snd as dep, so their scheduled context merges both sources;
     * Or variants and single-source completions pass null.
     */
    Object cnmCallbackScheduledWith(Completion c) {
        CompletableFuture dep = null;
        if (c instanceof BiCompletion) {
            BiCompletion bi = (BiCompletion) c;
            if (bi.cnmJoining)
                dep = bi.snd;
        }
        return cnmCallbackScheduled(c, c != null ? c.cnmExecutor : null, dep);
    }

    /**
     * Decides whether the calling thread reports a callback start. A start is reported for ASYNC
     * runs, for runs with no executor, and for inputs the caller flags as exceptional. A SYNC or
     * NESTED call that has an executor and unflagged input returns null without reporting.
     * Example: mode SYNC, executor set, exceptional false returns null; the same callback later
     * fired with mode ASYNC is reported using its stored scheduled context.
     */
    Object cnmCallbackStarted(Completion c, Executor executor, int mode, boolean exceptional, CompletableFuture dep) {
        if (cnmEnabled) {
            if (mode > 0 || executor == null || exceptional) {
                // ASYNC runs reuse the context that cnmExecute stored before dispatch. Other
                // reported runs were never dispatched, so scheduling is reported now, just before
                // the start.
                Object scheduled = c != null && mode == ASYNC ? c.cnmScheduledContext : cnmCallbackScheduled(c, executor, dep);
                return cnmInstrumentation.futureCallbackStarted(this, executor, scheduled);
            }
            // The caller later passes this null to cnmCallbackCompleted, whose matching condition
            // skips reporting for the same inputs.
            return null;
        }
        return JavaFutureInstrumentation.EMPTY_CONTEXT;
    }

    Object cnmCallbackStartedWith(Completion c, int mode, boolean exceptional) {
        return cnmCallbackStarted(c, c != null ? c.cnmExecutor : null, mode, exceptional, null);
    }

    Object cnmCallbackStartedWithJoin(Completion c, int mode, boolean exceptional, CompletableFuture dep) {
        return cnmCallbackStarted(c, c != null ? c.cnmExecutor : null, mode, exceptional, dep);
    }

    /**
     * Passes SYNC with exceptional set to true, which always meets the reporting condition, so
     * immediate runs are reported whenever instrumentation is enabled.
     */
    Object cnmCallbackStartedNow(Executor executor) {
        return cnmCallbackStarted(null, executor, SYNC, true, null);
    }

    /**
     * A relay has neither a completion nor an executor, and it is always reported when enabled.
     */
    Object cnmRelayStarted() {
        return cnmCallbackStarted(null, null, SYNC, true, null);
    }

    /**
     * Uses the same condition as cnmCallbackStarted, so a finish is reported for exactly the calls
     * whose start was reported. c is not read.
     */
    void cnmCallbackCompleted(Completion c, Executor executor, int mode, boolean exceptional, Object callbackContext) {
        if (cnmEnabled && (mode > 0 || executor == null || exceptional)) {
            cnmInstrumentation.futureCallbackCompleted(this, executor, callbackContext);
        }
    }

    void cnmCallbackCompletedWith(Completion c, int mode, boolean exceptional, Object callbackContext) {
        cnmCallbackCompleted(c, c != null ? c.cnmExecutor : null, mode, exceptional, callbackContext);
    }

    void cnmCallbackCompletedNow(Executor executor, Object callbackContext) {
        cnmCallbackCompleted(null, executor, SYNC, true, callbackContext);
    }

    void cnmRelayCompleted(Object callbackContext) {
        cnmCallbackCompleted(null, null, SYNC, true, callbackContext);
    }

    /**
     * UniApply
     */
    static final class UniApply<T, V> extends UniCompletion<T, V> {
        Function<? super T,? extends V> fn;

        /**
         * Returns null with no reports while the completion is cleared or src has no result yet.
         * If dep is already complete, it proceeds without reporting. Otherwise the call is
         * bracketed by start and finish reports on src, with the exceptional flag taken from the
         * source result.
         */
        final CompletableFuture<V> aroundTryFire(int mode) {
            CompletableFuture<V> d; CompletableFuture<T> a;
            Object r; Object c;
            if ((d = this.dep) == null || this.fn == null
                || (a = this.src) == null || (r = a.result) == null) {
                return null;
            }

            if (d.result != null)
                return OriginalMethod.callTyped();

            // Exceptional source results are flagged, so the reporting condition treats them as
            // handled on this thread.
            boolean exceptional = cnmExceptional(r);
            c = a.cnmCallbackStartedWith(this, mode, exceptional);
            d = OriginalMethod.callTyped();
            a.cnmCallbackCompletedWith(this, mode, exceptional, c);
            return d;
        }
    }

    /**
     * Handles a source that is already complete when the stage is built. With no executor or an
     * exceptional result, the dependent is produced on this thread, and the call is bracketed by
     * immediate start and finish reports. With an executor and a normal result, nothing is
     * reported here.
     */
    final CompletableFuture<T> aroundUniApplyNow(Object r, Executor e, Function<? super T, ? extends T> f) {
        if (e == null || cnmExceptional(r)) {
            Object c = cnmCallbackStartedNow(e);
            CompletableFuture<T> d = OriginalMethod.callTyped();
            // The dependent's result can be set without passing the around-complete hooks, so its
            // completion is reported here once it is set.
            if (d.result != null) d.cnmCompleting();
            cnmCallbackCompletedNow(e, c);
            return d;
        }
        else
            return OriginalMethod.callTyped();
    }

    /**
     * UniAccept
     */
    static final class UniAccept<T> extends UniCompletion<T, Void> {
        Consumer<? super T> fn;

        /**
         * Same guards and reporting as UniApply.aroundTryFire.
         */
        final CompletableFuture<Void> aroundTryFire(int mode) {
            CompletableFuture<Void> d; CompletableFuture<T> a;
            Object r; Object c;
            if ((d = this.dep) == null || this.fn == null
                || (a = this.src) == null || (r = a.result) == null) {
                return null;
            }
            if (d.result != null)
                return OriginalMethod.callTyped();

            boolean exceptional = cnmExceptional(r);
            c = a.cnmCallbackStartedWith(this, mode, exceptional);
            d = OriginalMethod.callTyped();
            a.cnmCallbackCompletedWith(this, mode, exceptional, c);
            return d;
        }
    }

    /**
     * Same branching as aroundUniApplyNow, for a consumer.
     */
    final CompletableFuture<Void> aroundUniAcceptNow(Object r, Executor e, Consumer<? super T> f) {
        if (e == null || cnmExceptional(r)) {
            Object c = cnmCallbackStartedNow(e);
            CompletableFuture<Void> d = OriginalMethod.callTyped();
            if (d.result != null) d.cnmCompleting();
            cnmCallbackCompletedNow(e, c);
            return d;
        }
        else
            return OriginalMethod.callTyped();
    }

    /**
     * UniRun
     */
    static final class UniRun<T> extends UniCompletion<T, Void> {
        Runnable fn;

        /**
         * Same guards and reporting as UniApply.aroundTryFire.
         */
        final CompletableFuture<Void> aroundTryFire(int mode) {
            CompletableFuture<Void> d; CompletableFuture<T> a;
            Object r; Object c;
            if ((d = this.dep) == null || this.fn == null
                || (a = this.src) == null || (r = a.result) == null) {
                return null;
            }
            if (d.result != null)
                return OriginalMethod.callTyped();

            boolean exceptional = cnmExceptional(r);
            c = a.cnmCallbackStartedWith(this, mode, exceptional);
            d = OriginalMethod.callTyped();
            a.cnmCallbackCompletedWith(this, mode, exceptional, c);
            return d;
        }
    }

    /**
     * Same branching as aroundUniApplyNow, for a runnable.
     */
    final CompletableFuture<Void> aroundUniRunNow(Object r, Executor e, Runnable f) {
        if (e == null || cnmExceptional(r)) {
            Object c = cnmCallbackStartedNow(e);
            CompletableFuture<Void> d = OriginalMethod.callTyped();
            if (d.result != null) d.cnmCompleting();
            cnmCallbackCompletedNow(e, c);
            return d;
        }
        else
            return OriginalMethod.callTyped();
    }

    /**
     * UniWhenComplete
     */
    static final class UniWhenComplete<T> extends UniCompletion<T,T> { }

    /**
     * Fire path from a pushed completion: d carries the executor, and d.src is the source.
     */
    final boolean cnmUniWhenCompleteFire(Object r, BiConsumer<? super T, ? super Throwable> f, UniWhenComplete<T> c, UniWhenComplete<T> d, int mode) {
        return cnmUniWhenComplete(r, f, c, d, d.src, mode);
    }

    /**
     * Sync path for an already-completed source: with no completion object the executor is null,
     * so start and finish are always reported when enabled.
     */
    final boolean cnmUniWhenCompleteSync(Object r, BiConsumer<? super T, ? super Throwable> f, UniWhenComplete<T> c, CompletableFuture<T> d) {
        return cnmUniWhenComplete(r, f, c, null, d, SYNC);
    }

    /**
     * this is the dependent. If it already has a result, true is returned with no reports. The
     * exceptional flag is false, so only the mode and executor decide whether reports are made.
     */
    final boolean cnmUniWhenComplete(Object r, BiConsumer<? super T, ? super Throwable> f, UniWhenComplete<T> c, UniWhenComplete<T> d, CompletableFuture<T> a, int mode) {
        if (result != null)
            return true;

        boolean exceptional = false;
        Object callbackContext = a.cnmCallbackStartedWith(d, mode, exceptional);
        boolean res = uniWhenComplete(r, f, c);
        a.cnmCallbackCompletedWith(d, mode, exceptional, callbackContext);
        return res;
    }

    final boolean uniWhenComplete(Object r, BiConsumer<? super T,? super Throwable> f, UniWhenComplete<T> c) {
        return false;
    }

    /**
     * UniHandle
     */
    static final class UniHandle<T,V> extends UniCompletion<T,V> { }

    /**
     * Fire path: d carries the executor, and d.src is the source.
     */
    final <V> boolean cnmUniHandleFire(Object r, BiFunction<? super T, Throwable, ? extends V> f, UniHandle<T, V> c, UniHandle<T, V> d, int mode) {
        return cnmUniHandle(r, f, c, d, d.src, mode);
    }

    /**
     * Sync path with no completion object, so start and finish are always reported when enabled.
     */
    final <V> boolean cnmUniHandleSync(Object r, BiFunction<? super T, Throwable, ? extends V> f, UniHandle<T, V> c, CompletableFuture<T> d) {
        return cnmUniHandle(r, f, c, null, d, SYNC);
    }

    /**
     * Same shape as cnmUniWhenComplete: an existing result on this dependent returns true
     * unreported, and the flag passed is false.
     */
    final <V> boolean cnmUniHandle(Object r, BiFunction<? super T, Throwable, ? extends V> f, UniHandle<T,V> c, UniHandle<T, V> d, CompletableFuture<T> a, int mode) {
        if (result != null)
            return true;

        boolean exceptional = false;
        Object callbackContext = a.cnmCallbackStartedWith(d, mode, exceptional);
        boolean res = uniHandle(r, f, c);
        a.cnmCallbackCompletedWith(d, mode, exceptional, callbackContext);
        return res;
    }

    final <V> boolean uniHandle(Object r, BiFunction<? super T,Throwable,? extends V> f, UniHandle<T,V> c) {
        return false;
    }

    /**
     * UniExceptionally
     */
    static final class UniExceptionally<T> extends UniCompletion<T,T> { }

    /**
     * Fire path: d carries the executor, and d.src is the source.
     */
    final boolean cnmUniExceptionallyFire(Object r, Function<Throwable, ? extends T> f, UniExceptionally<T> c, UniExceptionally<T> d, int mode) {
        return cnmUniExceptionally(r, f, c, d, d.src, mode);
    }

    /**
     * Sync path with no completion object, so start and finish are always reported when enabled.
     */
    final boolean cnmUniExceptionallySync(Object r, Function<Throwable, ? extends T> f, UniExceptionally<T> c, CompletableFuture<T> d) {
        return cnmUniExceptionally(r, f, c, null, d, SYNC);
    }

    /**
     * Same shape as cnmUniWhenComplete: returns early when this dependent already has a result,
     * otherwise brackets uniExceptionally with the flag set to false.
     */
    final boolean cnmUniExceptionally(Object r, Function<Throwable, ? extends T> f, UniExceptionally<T> c, UniExceptionally<T> d, CompletableFuture<T> a, int mode) {
        if (result != null)
            return true;

        boolean exceptional = false;
        Object callbackContext = a.cnmCallbackStartedWith(d, mode, exceptional);
        boolean res = uniExceptionally(r, f, c);
        a.cnmCallbackCompletedWith(d, mode, exceptional, callbackContext);
        return res;
    }

    final boolean uniExceptionally(Object r, Function<Throwable, ? extends T> f, UniExceptionally<T> c) {
        return false;
    }

    /**
     * UniComposeExceptionally
     */
    static final class UniComposeExceptionally<T> extends UniCompletion<T, T> {
        Function<Throwable, ? extends CompletionStage<T>> fn;

        UniComposeExceptionally(Executor executor, CompletableFuture<T> dep,
                                CompletableFuture<T> src,
                                Function<Throwable, ? extends CompletionStage<T>> fn) { super(); }

        final CompletableFuture<T> aroundTryFire(int mode) {
            CompletableFuture<T> d; CompletableFuture<T> a;
            Object r; Object c;
            if ((d = this.dep) == null || this.fn == null
                || (a = this.src) == null || (r = a.result) == null) {
                return null;
            }

            if (d.result != null)
                return OriginalMethod.callTyped();

            // The flag is inverted here: this stage applies its function only to exceptional
            // results, so a normal result, which is passed through, is the flagged case.
            boolean exceptional = !cnmExceptional(r);
            c = a.cnmCallbackStartedWith(this, mode, exceptional);
            d = OriginalMethod.callTyped();
            a.cnmCallbackCompletedWith(this, mode, exceptional, c);
            return d;
        }
    }

    /**
     * Builds the dependent for an exceptional compose. If the source is pending, a
     * UniComposeExceptionally is pushed. If the source is exceptional and an executor is given,
     * the work is dispatched through cnmExecuteNow. If the source is exceptional with no executor,
     * f runs here. A normal result is copied into d. Each inline path is bracketed by relay
     * reports on this future in finally blocks, so the finish is reported even when something
     * throws.
     */
    private CompletableFuture<T> uniComposeExceptionallyStage(
        Executor e, Function<Throwable, ? extends CompletionStage<T>> f) {
        if (f == null) throw new NullPointerException();
        CompletableFuture<T> d = newIncompleteFuture();
        Object r;
        if ((r = result) == null)
            unipush(new UniComposeExceptionally<T>(e, d, this, f));
        else {
            Throwable x;
            if (r instanceof AltResult && (x = ((AltResult)r).ex) != null) {
                if (e != null) {
                    try {
                        // The completion gets a null executor; the dispatching executor is
                        // recorded separately in cnmExecutor by cnmExecuteNow.
                        UniCompletion.cnmExecuteNow(e, new UniComposeExceptionally<T>(null, d, this, f));
                    } catch (Throwable ex) {
                        // Writing d.result directly skips the around-complete hooks, so
                        // cnmCompleting is called before the write to report the completion.
                        d.cnmCompleting();
                        d.result = encodeThrowable(ex);
                    }
                } else {
                    Object c = cnmRelayStarted();
                    try {
                        CompletableFuture<T> g = f.apply(x).toCompletableFuture();
                        Object s;
                        // If g already has a result, it is relayed into d now inside a relay
                        // bracket on g; if g is still pending, a UniRelay pushed on g completes d
                        // later.
                        if ((s = g.result) != null) {
                            Object relayContext = g.cnmRelayStarted();
                            d.cnmCompleting();
                            d.result = encodeRelay(s);
                            g.cnmRelayCompleted(relayContext);
                        }
                        else
                            g.unipush(new UniRelay<>(d, g));
                    } catch (Throwable ex) {
                        d.cnmCompleting();
                        d.result = encodeThrowable(ex);
                    } finally {
                        cnmRelayCompleted(c);
                    }
                }
            }
            else {
                Object c = cnmRelayStarted();
                try {
                    d.internalComplete(r);
                } finally {
                    cnmRelayCompleted(c);
                }
            }
        }
        return d;
    }

    /**
     * UniRelay for compose
     */
    static final class UniRelay<U, T extends U> extends UniCompletion<T,U> {
        UniRelay(CompletableFuture<U> dep, CompletableFuture<T> src) { super(); }

        /**
         * Copies the source's result into dep. Because the flag is always set, the relay is
         * reported whenever instrumentation is enabled, whatever the mode or executor.
         */
        final CompletableFuture<U> aroundTryFire(int mode) {
            CompletableFuture<U> d; CompletableFuture<T> a;
            if ((d = this.dep) == null || (a = this.src) == null || a.result == null) {
                return null;
            }

            if (d.result != null)
                return OriginalMethod.callTyped();

            boolean exceptional = true;
            Object c = a.cnmCallbackStartedWith(this, mode, exceptional);
            d = OriginalMethod.callTyped();
            a.cnmCallbackCompletedWith(this, mode, exceptional, c);
            return d;
        }
    }

    /**
     * UniCompose
     */
    static final class UniCompose<T, V> extends UniCompletion<T,V> {
        Function<? super T, ? extends CompletionStage<V>> fn;

        UniCompose(Executor executor, CompletableFuture<V> dep,
                   CompletableFuture<T> src,
                   Function<? super T, ? extends CompletionStage<V>> fn) { super(); }

        /**
         * Same guards and reporting as UniApply.aroundTryFire.
         */
        final CompletableFuture<V> aroundTryFire(int mode) {
            CompletableFuture<V> d; CompletableFuture<T> a;
            Object r; Object c;
            if ((d = this.dep) == null || this.fn == null
                || (a = this.src) == null || (r = a.result) == null) {
                return null;
            }

            if (d.result != null)
                return OriginalMethod.callTyped();

            boolean exceptional = cnmExceptional(r);
            c = a.cnmCallbackStartedWith(this, mode, exceptional);
            d = OriginalMethod.callTyped();
            a.cnmCallbackCompletedWith(this, mode, exceptional, c);
            return d;
        }
    }

    /**
     * Completes this future with r and reports a relay on d as started before and completed after.
     */
    final boolean cnmCompleteRelayNow(Object r, CompletableFuture<T> d) {
        Object c = d.cnmRelayStarted();
        boolean res = completeRelay(r);
        d.cnmRelayCompleted(c);
        return res;
    }

    final boolean completeRelay(Object r) {
        return false;
    }

    /**
     * Builds the dependent for compose. If the source is pending, a UniCompose is pushed. With no
     * executor, the work runs here inside a relay bracket: an exceptional result goes straight to
     * d, otherwise f is applied and its stage g is relayed at once or through a pushed UniRelay.
     * With an executor, the work is dispatched through cnmExecuteNow, and a failing execute
     * completes d with the thrown exception.
     */
    private <V> CompletableFuture<V> uniComposeStage(
        Executor e, Function<? super T, ? extends CompletionStage<V>> f) {
        if (f == null) throw new NullPointerException();
        CompletableFuture<V> d = newIncompleteFuture();
        Object r, s; Throwable x;
        if ((r = result) == null)
            unipush(new UniCompose<T,V>(e, d, this, f));
        else if (e == null) {
            Object c = cnmRelayStarted();
            try {
                if (r instanceof AltResult && (x = ((AltResult)r).ex) != null) {
                    // A direct write to the result bypasses the around-complete hooks, so the
                    // completion is reported first.
                    d.cnmCompleting();
                    d.result = encodeThrowable(x, r);
                }
                else {
                    // an AltResult without exception encodes a null value
                    if (r instanceof AltResult) r = null;
                    try {
                        @SuppressWarnings("unchecked") T t = (T) r;
                        CompletableFuture<V> g = f.apply(t).toCompletableFuture();
                        if ((s = g.result) != null) {
                            Object relayContext = g.cnmRelayStarted();
                            d.cnmCompleting();
                            d.result = encodeRelay(s);
                            g.cnmRelayCompleted(relayContext);
                        }
                        else
                            g.unipush(new UniRelay<V,V>(d, g));
                    } catch (Throwable ex) {
                        d.cnmCompleting();
                        d.result = encodeThrowable(ex);
                    }
                }
            } finally {
                cnmRelayCompleted(c);
            }
        }
        else {
            try {
                UniCompletion.cnmExecuteNow(e, new UniCompose<T,V>(null, d, this, f));
            } catch (Throwable ex) {
                d.cnmCompleting();
                d.result = encodeThrowable(ex);
            }
        }
        return d;
    }

    public <U> CompletableFuture<U> newIncompleteFuture() { return new CompletableFuture<U>(); }

    public CompletableFuture() { }

    final void unipush(Completion c) { }

    static AltResult encodeThrowable(Throwable x) { return null; }

    static Object encodeThrowable(Throwable x, Object r) { return null; }

    static Object encodeRelay(Object r) { return null; }

    final boolean internalComplete(Object r) { return true; }

    /**
     * BiApply
     */
    static final class BiApply<T,U,V> extends BiCompletion<T,U,V> { }

    /**
     * Fire path: d holds both sources (src and snd) and the executor.
     */
    final <U,V> boolean cnmBiApplyFire(Object r, Object s, BiFunction<? super T,? super U,? extends V> f,
                                 BiApply<T,U,V> c, BiApply<T,U,V> d, int mode) {
        return cnmBiApply(r, s, f, c, d, d.src, d.snd, mode);
    }

    /**
     * Sync path for two completed sources; w is converted to a CompletableFuture so its context
     * can be joined with z's.
     */
    final <U,V> boolean cnmBiApplySync(Object r, Object s, BiFunction<? super T,? super U,? extends V> f,
                                 BiApply<T,U,V> c, CompletableFuture<T> z, CompletionStage<U> w) {
        return cnmBiApply(r, s, f, c, null, z, w.toCompletableFuture(), SYNC);
    }

    /**
     * The call is flagged when either source failed. The start is reported on a with b joined into
     * the scheduled context, while the finish is reported on a alone.
     */
    final <U,V> boolean cnmBiApply(Object r, Object s, BiFunction<? super T,? super U,? extends V> f,
                                BiApply<T,U,V> c, BiApply<T,U,V> d, CompletableFuture<T> a, CompletableFuture<U> b, int mode) {
        if (result != null)
            return true;

        boolean exceptional = cnmExceptional(r) || cnmExceptional(s);
        Object callbackContext = a.cnmCallbackStartedWithJoin(d, mode, exceptional, b);
        boolean res = biApply(r, s, f, c);
        a.cnmCallbackCompletedWith(d, mode, exceptional, callbackContext);
        return res;
    }

    final <U,V> boolean biApply(Object r, Object s, BiFunction<? super T,? super U,? extends V> f, BiApply<T,U,V> c) {
        return false;
    }

    /**
     * BiAccept
     */
    static final class BiAccept<T,U> extends BiCompletion<T,U,Void> { }

    /**
     * Fire path: d holds both sources and the executor.
     */
    final <U> boolean cnmBiAcceptFire(Object r, Object s, BiConsumer<? super T,? super U> f,
                                  BiAccept<T,U> c, BiAccept<T, U> d, int mode) {
        return cnmBiAccept(r, s, f, c, d, d.src, d.snd, mode);
    }

    /**
     * Sync path; w is converted so its context can be joined.
     */
    final <U> boolean cnmBiAcceptSync(Object r, Object s, BiConsumer<? super T,? super U> f,
                                  BiAccept<T,U> c, CompletableFuture<T> z, CompletionStage<U> w) {
        return cnmBiAccept(r, s, f, c, null, z, w.toCompletableFuture(), SYNC);
    }

    /**
     * Same reporting as cnmBiApply: flagged when either input failed, with b joined at the start.
     */
    final <U> boolean cnmBiAccept(Object r, Object s, BiConsumer<? super T,? super U> f,
                                   BiAccept<T,U> c, BiAccept<T, U> d, CompletableFuture<T> a, CompletableFuture<U> b, int mode) {
        if (result != null)
            return true;

        boolean exceptional = cnmExceptional(r) || cnmExceptional(s);
        Object callbackContext = a.cnmCallbackStartedWithJoin(d, mode, exceptional, b);
        boolean res = biAccept(r, s, f, c);
        a.cnmCallbackCompletedWith(d, mode, exceptional, callbackContext);
        return res;
    }

    final <U> boolean biAccept(Object r, Object s, BiConsumer<? super T,? super U> f,
                           BiAccept<T,U> c) {
        return false;
    }

    /**
     * BiRun
     */
    static final class BiRun<T,U> extends BiCompletion<T,U,Void> { }

    /**
     * Fire path: d holds both sources and the executor.
     */
    final <U> boolean cnmBiRunFire(Object r, Object s, Runnable f, BiRun<T,U> c, BiRun<T,U> d, int mode) {
        return cnmBiRun(r, s, f, c, d, d.src, d.snd, mode);
    }

    /**
     * Sync path; w is converted so its context can be joined.
     */
    final <U> boolean cnmBiRunSync(Object r, Object s, Runnable f, BiRun<T,U> c, CompletableFuture<T> z, CompletionStage<U> w) {
        return cnmBiRun(r, s, f, c, null, z, w.toCompletableFuture(), SYNC);
    }

    /**
     * Same reporting as cnmBiApply, for a runnable over two sources.
     */
    final <U> boolean cnmBiRun(Object r, Object s, Runnable f, BiRun<T,U> c, BiRun<T,U> d, CompletableFuture<T> a, CompletableFuture<U> b, int mode) {
        if (result != null)
            return true;

        boolean exceptional = cnmExceptional(r) || cnmExceptional(s);
        Object callbackContext = a.cnmCallbackStartedWithJoin(d, mode, exceptional, b);
        boolean res = biRun(r, s, f, c);
        a.cnmCallbackCompletedWith(d, mode, exceptional, callbackContext);
        return res;
    }

    final <U> boolean biRun(Object r, Object s, Runnable f, BiRun<T,U> c) {
        return false;
    }

    /**
     * BiRelay
     */
    static final class BiRelay<T,U> extends BiCompletion<T,U,Void> {
        /**
         * Fires only when both sources have results. Because the flag is always set, the relay is
         * always reported when enabled, with b's context joined into the start.
         */
        final CompletableFuture<Void> aroundTryFire(int mode) {
            CompletableFuture<Void> d; CompletableFuture<T> a; CompletableFuture<U> b;
            Object c;
            if ((d = this.dep) == null || (a = this.src) == null
                || a.result == null || (b = this.snd) == null || b.result == null) {
                return null;
            }
            if (d.result != null)
                return OriginalMethod.callTyped();

            boolean exceptional = true;
            c = a.cnmCallbackStartedWithJoin(this, mode, exceptional, b);
            d = OriginalMethod.callTyped();
            a.cnmCallbackCompletedWith(this, mode, exceptional, c);
            return d;
        }
    }

    /**
     * OrApply
     */
    static final class OrApply<T, U extends T, V> extends BiCompletion<T,U,V> {
        Function<? super T,? extends V> fn;

        /**
         * Needs only one of the two sources to have a result: f is a when a has one, otherwise b.
         * If dep is already complete, it proceeds unreported. If b fired, cnmOrSwitch runs first,
         * and the swap stays on this completion. Example: a pending and b done gives f = b, and
         * the swap moves b into src and b's second-callback context into cnmCallbackContext before
         * the start report reads it.
         */
        final CompletableFuture<V> aroundTryFire(int mode) {
            CompletableFuture<V> d; CompletableFuture<T> a; CompletableFuture<U> b;
            Object c;
            if ((d = this.dep) == null || (a = this.src) == null
                || (b = this.snd) == null || this.fn == null) {
                return null;
            }

            CompletableFuture<?> f;
            if ((a != null && a.result != null) || (b != null && b.result != null)) {
                f = a; if (f == null || f.result == null) f = b;

                if (d.result != null)
                    return OriginalMethod.callTyped();

                if (f == b)
                    cnmOrSwitch();

                boolean exceptional = false;
                c = f.cnmCallbackStartedWith(this, mode, exceptional);
                d = OriginalMethod.callTyped();
                f.cnmCallbackCompletedWith(this, mode, exceptional, c);
                return d;
            } else
                return null;
        }
    }

    /**
     * OrAccept
     */
    static final class OrAccept<T, U extends T> extends BiCompletion<T,U,Void> {
        Consumer<? super T> fn;

        /**
         * Same selection, switch and reporting as OrApply.aroundTryFire.
         */
        final CompletableFuture<Void> aroundTryFire(int mode) {
            CompletableFuture<Void> d; CompletableFuture<T> a; CompletableFuture<U> b;
            Object c;
            if ((d = this.dep) == null || (a = this.src) == null
                || (b = this.snd) == null || this.fn == null) {
                return null;
            }

            CompletableFuture<?> f;
            if ((a != null && a.result != null) || (b != null && b.result != null)) {
                f = a; if (f == null || f.result == null) f = b;

                if (d.result != null)
                    return OriginalMethod.callTyped();

                if (f == b)
                    cnmOrSwitch();

                boolean exceptional = false;
                c = f.cnmCallbackStartedWith(this, mode, exceptional);
                d = OriginalMethod.callTyped();
                f.cnmCallbackCompletedWith(this, mode, exceptional, c);
                return d;
            } else
                return null;
        }
    }

    /**
     * OrRun
     */
    static final class OrRun<T, U> extends BiCompletion<T,U,Void> {
        Runnable fn;

        /**
         * Same selection, switch and reporting as OrApply.aroundTryFire.
         */
        final CompletableFuture<Void> aroundTryFire(int mode) {
            CompletableFuture<Void> d; CompletableFuture<T> a; CompletableFuture<U> b;
            Object c;
            if ((d = this.dep) == null || (a = this.src) == null
                || (b = this.snd) == null || this.fn == null) {
                return null;
            }

            CompletableFuture<?> f;
            if ((a != null && a.result != null) || (b != null && b.result != null)) {
                f = a; if (f == null || f.result == null) f = b;

                if (d.result != null)
                    return OriginalMethod.callTyped();

                if (f == b)
                    cnmOrSwitch();

                boolean exceptional = false;
                c = f.cnmCallbackStartedWith(this, mode, exceptional);
                d = OriginalMethod.callTyped();
                f.cnmCallbackCompletedWith(this, mode, exceptional, c);
                return d;
            } else
                return null;
        }
    }

    /**
     * AnyOf
     */
    static final class AnyOf<T> extends Completion {
        CompletableFuture<Object> dep; CompletableFuture<T> src;
        CompletableFuture<?>[] srcs;

        /**
         * Fires when src has a result. It always reports with SYNC and the flag set, so it is
         * reported whenever enabled, using the registration context that aroundTryPushStack stored
         * with no executor.
         */
        final CompletableFuture<Object> aroundTryFire(int mode) {
            CompletableFuture<Object> d; CompletableFuture<T> a;
            CompletableFuture<?>[] as;
            Object c;
            if ((d = this.dep) == null || (a = this.src) == null
                || a.result == null || (as = this.srcs) == null)
                return null;

            boolean exceptional = true;
            c = a.cnmCallbackStartedWith(this, SYNC, exceptional);
            d = OriginalMethod.callTyped();
            a.cnmCallbackCompletedWith(this, SYNC, exceptional, c);
            return d;
        }
    }

    /**
     * Runnable wrapper
     */
    Object cnmRunnableScheduled(Executor executor) {
        // Reports an async task on this future being scheduled on the executor; returns
        // EMPTY_CONTEXT when disabled.
        return cnmEnabled ? cnmInstrumentation.futureRunnableScheduled(this, executor) : JavaFutureInstrumentation.EMPTY_CONTEXT;
    }

    /**
     * Reports the task starting, linked to the context from scheduling.
     */
    Object cnmRunnableStarted(Executor executor, Object scheduled) {
        return cnmEnabled ? cnmInstrumentation.futureRunnableStarted(this, executor, scheduled) : JavaFutureInstrumentation.EMPTY_CONTEXT;
    }

    /**
     * Reports the task finishing, linked to the context returned at its start.
     */
    void cnmRunnableCompleted(Executor executor, Object started) {
        if (cnmEnabled)
            cnmInstrumentation.futureRunnableCompleted(this, executor, started);
    }

    /**
     * AsyncSupply
     */
    static final class AsyncSupply<T> implements Runnable {
        CompletableFuture<T> dep;
        Executor cnmExecutor = null;
        Object cnmScheduledContext = null;

        /**
         * Stores the executor and scheduled context before execute, so the run, which may begin on
         * another thread at once, sees both.
         */
        static void cnmExecute(Executor executor, AsyncSupply<?> r) {
            r.cnmExecutor = executor;
            r.cnmScheduledContext = r.dep.cnmRunnableScheduled(r.cnmExecutor);
            executor.execute(r);
        }

        /**
         * Brackets the body with start and finish reports on dep; the finish is in finally, so it
         * is reported even when the body throws.
         */
        public void aroundRun() {
            CompletableFuture<T> d = dep;
            Object cc = d.cnmRunnableStarted(cnmExecutor, cnmScheduledContext);
            try {
                OriginalMethod.callVoid();
            } finally {
                d.cnmRunnableCompleted(cnmExecutor, cc);
            }
        }

        public void run() {}
    }

    /**
     * AsyncRun
     */
    static final class AsyncRun implements Runnable {
        CompletableFuture<Void> dep;
        Executor cnmExecutor = null;
        Object cnmScheduledContext = null;

        /**
         * Stores the executor and scheduled context before execute, so the task can read them as
         * soon as it starts.
         */
        static void cnmExecute(Executor executor, AsyncRun r) {
            r.cnmExecutor = executor;
            r.cnmScheduledContext = r.dep.cnmRunnableScheduled(r.cnmExecutor);
            executor.execute(r);
        }

        /**
         * Same bracketing as AsyncSupply.aroundRun, for a task with no result value.
         */
        public void aroundRun() {
            CompletableFuture<Void> d = dep;
            Object cc = d.cnmRunnableStarted(cnmExecutor, cnmScheduledContext);
            try {
                OriginalMethod.callVoid();
            } finally {
                d.cnmRunnableCompleted(cnmExecutor, cc);
            }
        }

        public void run() {}
    }

    /**
     * Makes a dependent mirroring src. A present result is copied at once inside a relay bracket
     * on src, with dst's completion reported before the write; otherwise a UniRelay is pushed to
     * copy it later.
     */
    private static <U, T extends U>
    CompletableFuture<U> uniCopyStage(CompletableFuture<T> src) {
        CompletableFuture<U> dst = src.newIncompleteFuture();
        Object r;
        if ((r = src.result) != null) {
            Object c = src.cnmRelayStarted();
            dst.cnmCompleting();
            dst.result = encodeRelay(r);
            src.cnmRelayCompleted(c);
        }
        else
            src.unipush(new UniRelay<U,T>(dst, src));
        return dst;
    }

    /**
     * A present result goes into a new MinimalStage inside a relay bracket; finally reports the
     * finish after the stage is built and returned. A pending result gets a UniRelay pushed on
     * this future.
     */
    private MinimalStage<T> uniAsMinimalStage() {
        Object r;
        if ((r = result) != null) {
            Object relayContext = cnmRelayStarted();
            try {
                return new MinimalStage<T>(encodeRelay(r));
            } finally {
                cnmRelayCompleted(relayContext);
            }
        }
        MinimalStage<T> d = new MinimalStage<T>();
        unipush(new UniRelay<T,T>(d, this));
        return d;
    }

    CompletableFuture(Object r) { }

    /**
     * MinimalStage
     */
    static final class MinimalStage<T> extends CompletableFuture<T> {
        MinimalStage() { }
        MinimalStage(Object r) { }

        /**
         * Same as uniAsMinimalStage, but produces a plain CompletableFuture from this minimal
         * stage.
         */
        public CompletableFuture<T> toCompletableFuture() {
            Object r;
            if ((r = result) != null) {
                Object relayContext = cnmRelayStarted();
                try {
                    return new CompletableFuture<T>(encodeRelay(r));
                } finally {
                    cnmRelayCompleted(relayContext);
                }
            }
            CompletableFuture<T> d = new CompletableFuture<T>();
            unipush(new UniRelay<T,T>(d, this));
            return d;
        }
    }
}
