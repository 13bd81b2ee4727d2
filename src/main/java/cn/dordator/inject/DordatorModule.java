package cn.dordator.inject;

import cn.dordator.Application;
import cn.dordator.lbs.service.LocationStorage;

import com.baidu.mapapi.BMapManager;
import com.google.inject.AbstractModule;
import com.google.inject.Provider;
import com.google.inject.matcher.Matchers;

/**
 * The older version's RoboGuice module (named in res/values/roboguice.xml): @InjectSection and
 * @InjectUri fields, the API client the older tasks share, and the version's map manager.
 */
public class DordatorModule extends AbstractModule {
	@Override
	protected void configure() {
		bindListener(Matchers.any(), new SectionListener());
		bindListener(Matchers.any(), new UriListener());
		bind(cn.dordator.lbs.Api.class).toProvider(new Provider<cn.dordator.lbs.Api>() {
			public cn.dordator.lbs.Api get() {
				return (cn.dordator.lbs.Api) Application.api;
			}
		});
		bind(BMapManager.class).toProvider(new Provider<BMapManager>() {
			public BMapManager get() {
				return LocationStorage.getInstance().getMapManager();
			}
		});
	}
}
