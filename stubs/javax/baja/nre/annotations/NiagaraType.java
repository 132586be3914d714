// Stand-in for the Niagara framework's javax.baja.nre.annotations.NiagaraType: holds only what cloudLink calls.
package javax.baja.nre.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marker read by the Niagara slot generator (the generated code is already in the files); the file system reads ext. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface NiagaraType
{
  AgentOn agent() default @AgentOn(types = {});
  FileExt ext() default @FileExt(name = "");
}
