// Stand-in for the Niagara framework's javax.baja.nre.annotations.NiagaraProperty: holds only what cloudLink calls.
package javax.baja.nre.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Source marker read by the Niagara slot generator; the generated code is already in the files. */
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.TYPE})
@java.lang.annotation.Repeatable(NiagaraProperties.class)
public @interface NiagaraProperty
{
  String name();
  String type();
  String defaultValue();
  int flags() default 0;
  Facet[] facets() default {};
  boolean override() default false;
}
