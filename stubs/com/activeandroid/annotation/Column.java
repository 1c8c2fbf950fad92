// Stand-in for ActiveAndroid (not served by any registry): marks a Model field as a column, with
// its uniqueness and, for a Model-typed field, the foreign key actions.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    String name();

    boolean unique() default false;

    ConflictAction onUniqueConflict() default ConflictAction.ABORT;

    /**
     * NO_ACTION on both actions means the column carries no foreign key constraint.
     */
    ForeignKeyAction onDelete() default ForeignKeyAction.NO_ACTION;

    ForeignKeyAction onUpdate() default ForeignKeyAction.NO_ACTION;

    /**
     * The library also has FAIL, IGNORE and REPLACE; only these two exist here.
     */
    enum ConflictAction {
        ROLLBACK, ABORT
    }

    enum ForeignKeyAction {
        CASCADE, NO_ACTION
    }
}
