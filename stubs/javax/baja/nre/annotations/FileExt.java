// Stand-in for the Niagara framework's javax.baja.nre.annotations.FileExt: holds only what cloudLink calls.
package javax.baja.nre.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Source marker read by the Niagara slot generator; the generated code is already in the files. */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface FileExt
{
  String name();
}
