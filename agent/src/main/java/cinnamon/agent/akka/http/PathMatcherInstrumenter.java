/*
 * Builds one transformer that replaces both apply overloads with InstrumentedPathMatcher's
 * applyMatching and applyMatched while keeping the original bodies. It then registers that
 * transformer for each class listed in PATH_MATCHERS.
 */
package cinnamon.agent.akka.http;

import cinnamon.agent.core.util.AgentBuilder;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

/**
 * Weaves InstrumentedPathMatcher's applyMatching and applyMatched into the apply method of Akka
 * HTTP 10.2's path matchers, keeping the original, so that matching a path names its endpoint.
 */
public final class PathMatcherInstrumenter {

    private static final String INSTRUMENTED_PATH_MATCHER = "akka/http/scaladsl/server/InstrumentedPathMatcher";
    /**
     * Both apply descriptors take a Uri$Path and differ only in return type, PathMatcher$Matching
     * versus PathMatcher$Matched, so each one needs its own replacement.
     */
    private static final String APPLY_MATCHING = "apply(Lakka/http/scaladsl/model/Uri$Path;)Lakka/http/scaladsl/server/PathMatcher$Matching;";
    private static final String APPLY_MATCHED = "apply(Lakka/http/scaladsl/model/Uri$Path;)Lakka/http/scaladsl/server/PathMatcher$Matched;";

    /**
     * The classes of Akka HTTP 10.2 that implement PathMatcher.apply.
     */
    private static final String[] PATH_MATCHERS = {
            "akka/http/scaladsl/server/ImplicitPathMatcherConstruction$$anon$12",
            "akka/http/scaladsl/server/ImplicitPathMatcherConstruction$$anon$13",
            "akka/http/scaladsl/server/PathMatcher$$anon$1",
            "akka/http/scaladsl/server/PathMatcher$$anon$2",
            "akka/http/scaladsl/server/PathMatcher$$anon$3",
            "akka/http/scaladsl/server/PathMatcher$$anon$4",
            "akka/http/scaladsl/server/PathMatcher$$anon$5",
            "akka/http/scaladsl/server/PathMatcher$EnhancedPathMatcher$$anon$6",
            "akka/http/scaladsl/server/PathMatchers$$anon$14",
            "akka/http/scaladsl/server/PathMatchers$NumberMatcher",
            "akka/http/scaladsl/server/PathMatchers$PathEnd$",
            "akka/http/scaladsl/server/PathMatchers$Remaining$",
            "akka/http/scaladsl/server/PathMatchers$RemainingPath$",
            "akka/http/scaladsl/server/PathMatchers$Segment$",
            "akka/http/scaladsl/server/PathMatchers$Slash$"
    };

    public static final TransformerAdder<AkkaHttpInstrumenter.AkkaHttpInstrumenterData> instance = (builder, data) -> {
        // Both replacements are chained into a single transformer that every listed class reuses,
        // so each class gets them in this order.
        AgentBuilder.Transformer weave = Helpers
                .replaceMethodAndKeepOriginal(data, INSTRUMENTED_PATH_MATCHER, "applyMatching", Helpers.CALL_ORIGINAL, APPLY_MATCHING)
                .andThen(Helpers.replaceMethodAndKeepOriginal(data, INSTRUMENTED_PATH_MATCHER, "applyMatched", Helpers.CALL_ORIGINAL, APPLY_MATCHED));
        // Each transform call returns the builder that the next call and the final return use;
        // only classes named in PATH_MATCHERS receive the weave.
        for (String pathMatcher : PATH_MATCHERS) {
            builder = builder.transform(pathMatcher, weave);
        }
        return builder;
    };

    private PathMatcherInstrumenter() {
    }
}
