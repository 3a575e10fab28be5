// Stand-in for the Niagara host: a source marker read by the host's build tool.
package javax.baja.nre.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface NiagaraActions
{
  NiagaraAction[] value();
}
