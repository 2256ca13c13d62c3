/*
 * A single callback that delivers a DurationSettings value once one is defined.
 */
package org.solmemex.removewatermark.model;

import org.solmemex.removewatermark.components.widget.entity.DurationSettings;

public interface IOnDurationSettingsDefined {
    void onDurationSettingsDefined(DurationSettings durationSettings);
}
