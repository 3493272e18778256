/*
 * Callback that receives the PartChooserPair of the section that was chosen.
 */
package com.talrerel.osmose.android.callbacks;

import com.talrerel.osmose.core.app.toolbox.PartChooserRepository;

public interface SectionChoiceListener
{
	void onSectionChosen(PartChooserRepository.PartChooserPair pair);
}
