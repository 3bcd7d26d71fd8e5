/*
 * Eager singleton whose initialize starts the AWS services in a fixed order: device helper, then
 * flow record processor, then bucket config.
 */
package ros.common.service;

import ros.cloud.aws.service.AwsBucketConfigService;
import ros.cloud.aws.service.AwsDeviceHelperService;
import ros.cloud.aws.workers.AwsCFlowRecordProcessor;
import ros.common.interfaces.InitializableService;

public class InitializableServicesRegistry implements InitializableService {
    private static final InitializableServicesRegistry INSTANCE = new InitializableServicesRegistry();

    @Override
    public void initialize() {
        // The calls run one after another on the caller's thread, so each service's initialize
        // finishes before the next begins.
        AwsDeviceHelperService.getInstance().initialize();
        AwsCFlowRecordProcessor.getInstance().initialize();
        AwsBucketConfigService.getInstance().initialize();
    }

    public static final InitializableServicesRegistry getInstance() {
        return INSTANCE;
    }
}
