package io.moderne.metrics;

import io.micrometer.core.instrument.LongTaskTimer;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Timer;

import java.util.function.Function;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Functions for transform(...) that pass every signal through unchanged and, when the publisher
 * ends by completion, error or cancellation, stop the sample into the timer registered on the
 * global registry.
 */
public class ReactorMetrics {

    private ReactorMetrics() {
    }

    public static <T> Function<Flux<T>, Flux<T>> recordFluxMetrics(Timer.Sample sample, Timer.Builder timer) {
        return flux -> flux.doFinally(signalType -> sample.stop(timer.register(Metrics.globalRegistry)));
    }

    public static <T> Function<Mono<T>, Mono<T>> recordMonoMetrics(Timer.Sample sample, Timer.Builder timer) {
        return mono -> mono.doFinally(signalType -> sample.stop(timer.register(Metrics.globalRegistry)));
    }

    public static <T> Function<Mono<T>, Mono<T>> recordMonoMetrics(Timer.Sample sample, Timer.Builder timer,
                                                                   LongTaskTimer.Sample longTaskSample) {
        return mono -> ReactorMetrics.<T>recordMonoMetrics(sample, timer).apply(mono)
                .doFinally(signalType -> longTaskSample.stop());
    }
}
