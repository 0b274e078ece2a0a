/*
 * Holds the modules reported for a control and finds one by subsystem and id. An empty input list
 * yields the shared EMPTY instance.
 */
package driver.v4;

import app.collect.immutable.ImmutableList;

public final class ModuleList {
	public static final ModuleList EMPTY = new ModuleList(ImmutableList.empty());
	
	private final ImmutableList<ModuleInfo> modules;
	
	private ModuleList(ImmutableList<ModuleInfo> modules) {
		super();
		this.modules = modules;
	}
	
	public static ModuleList of(ImmutableList<ModuleInfo> modules) {
		if (modules.isEmpty())
			return EMPTY;
		return new ModuleList(modules);
	}

	public ImmutableList<ModuleInfo> getModules() {
		return modules;
	}
	
	public int getModuleCount() {
		return modules.size();
	}
	
	/**
	 * A moduleId of zero matches any enabled module that supports the feature. Otherwise the
	 * module's id must also be equal.
	 */
	public ModuleInfo findModule(final Subsystem feature, final int moduleId) {
		return modules.findAnyMatch(m -> m.isEnabled() && m.supports(feature) && (moduleId == 0 || m.getId() == moduleId));
	}

}
