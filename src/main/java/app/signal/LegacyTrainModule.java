/*
 * Adds nothing to `BaseTrain` and only forwards its constructor arguments.
 */
package app.signal;

public final class LegacyTrainModule
	extends BaseTrain
{
	public LegacyTrainModule(String storageKey, String storageId, boolean simulationMode)
	{
		super(storageKey, storageId, simulationMode);
	}
}
