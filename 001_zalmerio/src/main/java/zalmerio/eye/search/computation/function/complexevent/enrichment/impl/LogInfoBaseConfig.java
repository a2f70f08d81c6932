/*
 * Lists of routine-event and complex-event names, held as plain fields with Lombok accessors.
 */
package zalmerio.eye.search.computation.function.complexevent.enrichment.impl;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

public class LogInfoBaseConfig {

  @Setter
  @Getter
  protected List<String> eagerRoutineEvent;

  @Setter
  @Getter
  protected List<String> eagerComplexEvent;
}
