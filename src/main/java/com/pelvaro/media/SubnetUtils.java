package com.pelvaro.media;

/**
 * A subnet in CIDR notation ("10.0.0.0/8"), as the tunnel's route list gives it: Apache Commons Net's
 * SubnetUtils, counting every address of the route as in range (a /32 route is its one host).
 */
public class SubnetUtils extends org.apache.commons.net.util.SubnetUtils {

    public SubnetUtils(String cidrNotation) {
        super(cidrNotation);
        setInclusiveHostCount(true);
    }
}
