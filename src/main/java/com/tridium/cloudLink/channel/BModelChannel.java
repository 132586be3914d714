package com.tridium.cloudLink.channel;

import com.tridium.cloudLink.BAbstractCloudLinkHandlerFactory;
import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.cloudLink.file.FileUploadRequest;
import com.tridium.cloudLink.file.FileUploader;
import com.tridium.cloudLink.model.BModelExportPolicy;
import com.tridium.cloudLink.model.BModelExportPolicyContainer;
import com.tridium.cloudLink.msg.ISendModelHandler;
import com.tridium.cloudLink.msg.ISendModelResult;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;
import com.tridium.cloudLink.transport.MessageWrapper;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import javax.baja.job.BJob;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BModelChannel sends model data to a cloud services platform.
 */
@NiagaraType
@NiagaraProperties({
        @NiagaraProperty(
                name = "channelType",
                type = "BString",
                defaultValue = "BString.make(CLOUD_LINK_CHANNEL_MODEL)",
                flags = 1,
                override = true
        ),
        @NiagaraProperty(
                name = "policies",
                type = "BModelExportPolicyContainer",
                defaultValue = "new BModelExportPolicyContainer()",
                flags = 256
        )
})
public class BModelChannel extends BAbstractClientChannel {

    @Generated
    public static final Property channelType = newProperty(1, BString.make("Model"), null);

    @Generated
    public static final Property policies = newProperty(256, new BModelExportPolicyContainer(), null);

    @Generated
    public BModelExportPolicyContainer getPolicies() {
        return (BModelExportPolicyContainer) get(policies);
    }

    @Generated
    public void setPolicies(BModelExportPolicyContainer v) {
        set(policies, v, null);
    }

    @Override
    @Generated
    public Type getType() {
        return TYPE;
    }

    @Generated
    public static final Type TYPE = Sys.loadType(BModelChannel.class);


    public Type[] getServiceTypes() {
        return new Type[] {TYPE};
    }

    /**
     * Sends the model described by the given export policy.
     */
    public CompletableFuture<Map<String, Object>>
    sendModel(BModelExportPolicy policy)
    {

        final BJob job = policy.getJob();
        Optional<String> errMsg = checkChannelConfig();
        if (errMsg.isPresent()) {
            CompletableFuture<Map<String, Object>> exFuture = new CompletableFuture<>();
            exFuture.completeExceptionally(new IllegalStateException(errMsg.get()));
            return exFuture;
        }

        BAbstractModelChannelConfig config = (BAbstractModelChannelConfig) getChannelConfig();
        Optional<BCloudConnectionService> ccsOpt = getConnectionService();

        if (!ccsOpt.isPresent()) {
            CompletableFuture<Map<String, Object>> exFuture = new CompletableFuture<>();
            exFuture.completeExceptionally(new IllegalStateException("Unable to locate Cloud Connection Service."));
            return exFuture;
        }
        BCloudConnectionService ccs = ccsOpt.get();
        Map<String, Object> modelProps = policy.makeModelProperties();

        return config.openModel(job, ccs, modelProps)
                .thenCompose(r -> {
                    modelProps.putAll(r);
                    return CompletableFuture.allOf(
                            encodeEntities(job, ccs, modelProps, policy)
                                    .toArray(CloudLinkConstants.EMPTY_COMP_FUTURE_ARRAY)
                    );
                })
                .thenComposeAsync(r -> config.closeModel(job, ccs, modelProps));
    }


    @Override
    public BIcon getIcon() {
        return BIcon.make(lex.getText("ModelChannel.icon"));
    }


    @Override
    protected void propagateStatus() {
        super.propagateStatus();

        BModelExportPolicyContainer[] containers = getChildren(BModelExportPolicyContainer.class);
        for (BModelExportPolicyContainer container : containers) {
            BModelExportPolicy[] modelExportPolicies = container.getChildren(BModelExportPolicy.class);
            for (BModelExportPolicy modelExportPolicy : modelExportPolicies) {
                modelExportPolicy.updateStatus();
            }
        }

    }

    /**
     * Encodes the policy's entities with a message handler and sends a message each time
     * the encoded size reaches the maximum message size, plus one for any remaining data.
     */
    protected List<CompletableFuture<ISendModelResult>>
    encodeEntities(BJob job, BCloudConnectionService ccs,
                   Map<String, Object> modelProperties,
                   BModelExportPolicy policy) {

        List<CompletableFuture<ISendModelResult>> compFutures = new ArrayList<>();
        try {
            String operationId = policy.getOperationId();
            BAbstractTransport transport = getChannelConfig().getTransport(operationId);
            if (!transport.canSend()) {
                throw new IllegalStateException(lex.getText("model.transport.error"));
            }

            int maxMsgSize = getChannelConfig().getMaxMessageSize(operationId);
            BAbstractCloudLinkHandlerFactory msgFactory = (BAbstractCloudLinkHandlerFactory)
                    ccs.getMessageHandlerFactory(getPlatformType(), transport.getTransportType())
                       .orElseThrow(() -> new IllegalStateException("Unable to locate message handler factory."));

            try (ISendModelHandler messageHandler = policy.getMessageHandler(msgFactory, getChannelConfig())) {
                messageHandler.setProperties(Collections.unmodifiableMap(modelProperties));
                BAbstractModelChannelConfig.checkJobStatus(job);

                int size;
                int numEnt = 0;

                job.log().message("cloudLink", "model.encoding.entities.start");

                boolean hasNext = policy.hasNext();
                while (hasNext)  {

                    size = messageHandler.add(policy.next());
                    ++numEnt;
                    logEntity(numEnt, job);
                    hasNext =  policy.hasNext();

                    if (size >= maxMsgSize) {
                        compFutures.add(sendMessage(operationId, messageHandler, transport, !hasNext));
                        BAbstractModelChannelConfig.checkJobStatus(job);
                    }
                }

                if (messageHandler.hasData()) {
                    compFutures.add(sendMessage(operationId, messageHandler, transport, true));
                    BAbstractModelChannelConfig.checkJobStatus(job);
                }
            }

            job.log().message("cloudLink", "model.encoding.entities.finish");
        } catch (Exception ex) {

            // On any failure, cancel the futures gathered so far.
            compFutures.forEach(f -> f.cancel(true));
            compFutures.clear();

            // Return a single exceptionally completed future in their place.
            CompletableFuture<ISendModelResult> extFut = new CompletableFuture<>();
            extFut.completeExceptionally(ex);
            compFutures.add(extFut);
        }

        return compFutures;
    }

    /**
     * Create future to represent a message submission and sends model message to transport.
     *
     * @param operationId operation ID
     * @param modelHandler send model handler
     * @param transport transport to submit model
     * @param isFinal indication whether or not submitted model message is last
     * @return CompletableFuture for message submission
     */
    protected CompletableFuture<ISendModelResult>
    sendMessage(String operationId, ISendModelHandler modelHandler, BAbstractTransport transport, boolean isFinal) {
        final CompletableFuture<ISendModelResult> channelFuture = new CompletableFuture<>();

        if (!isOperational()) {
            log.config("Unable to send model because channel is not operational");
            channelFuture.completeExceptionally(new RuntimeException("Unable to send model because channel is not operational"));
        }

        else {
            IMessage message = modelHandler.toMessage(isFinal);
            if (message == null) {
                modelHandler.getFuture(channelFuture, null);
            } else if (message instanceof FileUploadRequest) {
                // File upload requests go through the file uploader; the message future
                // completes when the upload does.
                Optional<FileUploader> optUploader = getConnectionService().flatMap(c -> c.getFileUploader(this));
                if (!optUploader.isPresent()) {
                    log.warning("Unable to get file uploader to upload model file.");
                    channelFuture.completeExceptionally(new Exception("unable to get file uploader"));
                    return channelFuture;
                }

                FileUploader uploader = optUploader.get();
                CompletableFuture<IMessageResponse> messageFuture = modelHandler.getFuture(channelFuture);
                uploader.upload((FileUploadRequest)message).whenComplete((resp, err) -> {
                    if (err != null) {
                        messageFuture.completeExceptionally(err);
                    } else {
                        messageFuture.complete(null);
                    }
                });
            } else {
                // Wrap the message with its future and retry count for the channel queue.
                MessageWrapper<IMessage> wrapper = new MessageWrapper<>(message,
                        modelHandler.getFuture(channelFuture),
                        transport.getMessageRetries());
                AccessController.doPrivileged((PrivilegedAction<Void>) ()  -> {
                    getChannelConfig().enqueueMessage(operationId, wrapper);
                    return null;
                });

                transport.notifyPending();
            }
        }

        return channelFuture;
    }



    private Optional<String> checkChannelConfig() {
        StringBuilder err = checkChannelConfigCommon(lex.get("cloudLink.model.error"));
        return err.length() > 0 ? Optional.of(err.substring(0, err.length()-1)) : Optional.empty();
    }

    protected static void logEntity(int numComp, BJob job) {

        int logFreq = numComp <= logUpdateLessFreq ? logUpdateMoreFreq : logUpdateLessFreq;

        if (numComp % logFreq == 0) {
            job.log().message("cloudLink", "model.encoding.entities.processed.number", String.valueOf(numComp));
        }
    }

    private static final Logger log = Logger.getLogger("cloudLink.channel.model");
    public static final String CONTEXT_PROP = "context";
    public static final String POLICY_PROP = "policy";
    public static final String AD_HOC_TAGS_PROP = "adHocTag";
    public static final String AD_HOC_RELATION_PROP = "adHocRelation";
    public static final String STATION_NAME_PROP = "stationName";

    // Entity counts that decide whether encoding progress is logged at a more or less frequent interval
    protected static int logUpdateMoreFreq = 10;
    protected static int logUpdateLessFreq = 100;
}
