package com.norlaria.niagarasparkplugb.export;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This interface allows discovery of all folders that export points via the Sparkplug B protocol.
 *
 */
@NiagaraType
public interface BISparkplugBExportFolder extends BInterface
{
    /**
     * Get the exports table.
     *
     * @return The exports table.
     */
    BSparkplugBExportTable getExports();


/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  Type TYPE = Sys.loadType(BISparkplugBExportFolder.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
