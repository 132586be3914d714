// Stand-in for the product's NCS platform module (not available): what its concrete commands have in common.
package standin.platform;

import com.tridium.cloudLink.ICloudLinkMessageHandler;
import com.tridium.json.JSONObject;
import javax.baja.sys.Context;

/**
 * A concrete command of the NCS platform: one small B-class under each abstract command of
 * cloudLink, a property of {@link BNcsCommandContainer}, whose id is its name there. It runs a
 * request's params through the cloudLink command it extends, as the request's user, and gives the
 * filled response for the request to send.
 */
interface NcsCommand
{
  ICloudLinkMessageHandler<Boolean> run(NcsCommandRequest request, JSONObject params, Context cx) throws Exception;
}
