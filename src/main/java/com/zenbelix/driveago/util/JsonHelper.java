/*
 * Wraps Gson to turn objects into JSON strings and back, and provides two runtime field
 * annotations plus an ExclusionStrategy that skips fields carrying chosen annotations or values of
 * chosen classes. serialize and deSerialize build a default Gson on each call, so they do not
 * apply CustomExclusionStrategy. To use the strategy, register it on a GsonBuilder.
 */
package com.zenbelix.driveago.util;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;
import java.util.List;

public class JsonHelper {

    /**
     * Both helpers are static synchronized, so concurrent calls run one at a time on the class
     * lock.
     */
    public synchronized static String serialize(final Object object) {
        Gson gson = new Gson();
        return gson.toJson(object);
    }

    /**
     * Malformed JSON makes Gson throw JsonSyntaxException, which this method does not catch.
     */
    public synchronized static <T> T deSerialize(final Class<T> c, String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, c);
    }


    /**
     * Marker annotations kept at runtime so CustomExclusionStrategy can read them. They have
     * effect only when their class is passed to the strategy.
     */
    @Target({ElementType.FIELD})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface TemporaryExclude {}

    @Target({ElementType.FIELD})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface ExcludeFromUpload {}

    /**
     * Implements Gson's exclusion hooks: shouldSkipClass checks the type list and shouldSkipField
     * checks the annotation list.
     */
    public static class CustomExclusionStrategy implements ExclusionStrategy {

        /**
         * Either list may be null, which means nothing of that kind is skipped.
         */
        private List<Class<?>> typesToSkip;
        private List<Class<? extends Annotation>> annotsToSkip;

        /**
         * A null argument leaves the matching list null rather than empty. For example, (null,
         * TemporaryExclude.class) skips only fields marked TemporaryExclude.
         */
        public CustomExclusionStrategy(Class<?> clazzToSkip, Class<? extends Annotation> annotToSkip) {
            if (clazzToSkip != null) {
                this.typesToSkip = new ArrayList<>();
                this.typesToSkip.add(clazzToSkip);
            }
            if (annotToSkip != null) {
                this.annotsToSkip = new ArrayList<>();
                this.annotsToSkip.add(annotToSkip);
            }
        }

        /**
         * Keeps the caller's lists themselves, so later changes to them change what is skipped.
         */
        public CustomExclusionStrategy(List<Class<?>> typesToSkip, List<Class<? extends Annotation>> annotsToSkip) {
            this.typesToSkip = typesToSkip;
            this.annotsToSkip = annotsToSkip;
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            // Matches exact classes only, because List.contains compares Class objects with
            // equals, so subclasses of a listed type are not skipped.
            return (typesToSkip != null && typesToSkip.contains(clazz));
        }

        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            // A field is skipped as soon as any one listed annotation is found on it.
            if(annotsToSkip != null) {
                for (Class<? extends Annotation> annot : annotsToSkip) {
                    if (f.getAnnotation(annot) != null)
                        return true;
                }
            }
            return false;
        }
    }
}
