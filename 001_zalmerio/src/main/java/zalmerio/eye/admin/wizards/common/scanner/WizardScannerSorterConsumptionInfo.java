package zalmerio.eye.admin.wizards.common.scanner;

import zalmerio.eye.util.resource.ResourceConsumptionInfo;

/** The consumption info the scanners and sorters run with. */
public class WizardScannerSorterConsumptionInfo extends ResourceConsumptionInfo
{
}
