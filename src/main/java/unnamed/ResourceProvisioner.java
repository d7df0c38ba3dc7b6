/*
 * Keeps cached connector resources current. provisionConnectors checks each connector's icon and
 * resource list against the app store and the bundled images, and queues one scheduler Task per
 * missing or stale item. Each task connects and calls sendResourceInfoRequest, tagging the request
 * with its scheduler token so replies can be matched through TaskScheduler.findTask. handleUpdate
 * decodes command 6 replies, whose image results processResourceInfo saves to the store, and
 * acknowledges command 7 replies before handing them to the waiting task.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

public final class ResourceProvisioner implements StreamHandler, ResponseCallback {
	private static final LogCanvas log = LogCanvas.getInstance();
	
	public ConnectionSession connection = null;

	public CompositeId destination;
	
    public ResourceProvisioner(ConnectionSession connection, ClientSettingsManager context) {
    	this.connection = connection;
        // Destination used by sendResourceInfoRequest, built from maxRetries, 7 and type byte 0.
        destination = new CompositeId(Z7Socrates.maxRetries, 7, (byte)0);
    }

    public final synchronized void provisionConnectors(ObjectList connectors) {
        log.debug("Retrieving resources for provisioning connectors");
        
        ElementIterator iter = connectors.iterator();
        
        // Each connector is handled on its own; a ClassCastException from one element is logged
        // and the loop moves on to the next.
        while(iter.hasMore()) {    
        	IntObjectMap connector;
			try {
				connector = (IntObjectMap) iter.next();
				
	            log.debug("Connector <" + connector.get(11) + "> resources: " + connector.get(42));
	            
	            // check if I have an up to date branding resource otherwise request one
	            String iconName = connector.getString(49);
	            // Key 49 names the connector icon; nothing is requested when that key is absent or
	            // the store already holds a resource of that name.
	            if((connector.get(49) != null)
	                    && Z7Socrates.getInstance().getStore().getResource(iconName) == null) {
	                // check if there's a local branding resource
	                String relativePath = "/" + iconName + ".png";
	                // An icon bundled in the jar as /<name>.png counts as present: its stream is
	                // opened only to test that it exists and is then closed. A request with
	                // content type image/png is queued only when it is missing.
	                InputStream localIcon = getClass().getResourceAsStream(relativePath);
	                if(localIcon == null)
	                    queueResourceTask(iconName, "image/png");
	                else
	                    try { localIcon.close(); } catch(IOException ce) { }
	            } else {
	                log.trace("We already got resource " + iconName + " or it's not available");
	            }
	
	            // Key 42 holds a list of resource maps, each with a path at key 43 and a
	            // last-changed Date at key 44.
	            if(connector.get(42) != null) {
	                ObjectList resourceArr = connector.getObjectList(42);
	
	                for(ElementIterator ii = resourceArr.iterator(); ii.hasMore(); ) {
	                	IntObjectMap resourceMap = (IntObjectMap) ii.next();
	                    String resourcePath = (String) resourceMap.get(43);
	                    Date informationLastChangedOn = (Date) resourceMap.get(44);
	                    // Times are compared in milliseconds: a cached 1000 against an announced
	                    // 2000 queues an image request, while equal times log the resource as up
	                    // to date.
	                    Date cacheLastChangedOn = Z7Socrates.getInstance().getStore().getResourceDate(resourcePath);
	                    // no local copy, or it's older than the last one sent
	                    if(cacheLastChangedOn == null || cacheLastChangedOn.getTime() < informationLastChangedOn.getTime()) {
	                        log.debug("Local copy for '" + resourcePath + "' is out of date or does not exist - requesting new");
	                        queueResourceTask(resourcePath, "image");
	                    } else {
	                        log.debug("Resource is up to date " + resourcePath);
	                    }
	                }
	            }
			} catch (ClassCastException e) {
				log.errorWithCause("classes not what expected",e);
			}

        }
    }

    /**
     * The task's StateHolder token, drawn from Z7Socrates.nextId when the task is built, serves as
     * the task id for sending, cancelling, and the reply lookups in handleUpdate and
     * onResultWithCode.
     */
    private synchronized void queueResourceTask(final String resource, final String contentType) {        
		Task task = new Task() {
        	public StateHolder state;
        	public ObjectList contentTypes = new ObjectList();
        	public String resourceName;
        	public ResourceProvisioner provisioner; 
        	{
        		contentTypes.add(contentType);
        		resourceName = resource;
              
        		state = new StateHolder();
                state.token = Z7Socrates.nextId();

                provisioner = ResourceProvisioner.this;            
        	};
        	
        	// Calls sessionManager.connect before sending and sets state to 2. Locales come from
        	// the MIDlet's locales application property and the brand from appConfig.buildBrand.
        	public final void perform() throws Exception {
        		
        		Z7Socrates.getInstance().sessionManager.connect();
                		
        		getLog().debug("running Resource task");
                state.state = 2;  
                
                getLog().debug("SENDING RESOURCE INFO REQUEST for " + resourceName +
                        " contentTypes:" + contentTypes + " brand identifier:" + Z7Socrates.appConfig.buildBrand);
                try {
                    // Send failures are printed and rethrown with the task no longer waiting for a
                    // reply (state 0), so the scheduler sees perform fail and drops the task.
                    provisioner.sendResourceInfoRequest(state.token, resourceName, Z7Socrates.appConfig.buildBrand, ((MIDlet)Z7Socrates.getInstance()).getAppProperty("locales"), contentTypes);                    
                } catch (Exception e) {
                    e.printStackTrace();
                    state.state = 0;
                    throw e;
                }        		
        	}
        	
			// Sets state 3 and cancels through the scheduler using the same token that tags the
			// request.
			public final void cancel() {
                getLog().trace("ResourceTask cancel");
                state.state = 3;
                TaskScheduler.getInstance().cancel(state.token);				
			}

			// Always 0, whatever state.state holds.
			public final int getStatus() {
				return 0;
			}

			public final StateHolder getResult() {
				return state;
			}

			// Only logs; the codes that handleUpdate and onResultWithCode pass in are not
			// inspected.
			public final void handle(Object obj) {
				getLog().trace("Starting ResourceTask.done(Object)");
				getLog().debug("ResourceTask.done(Object) done");				
			}
		};

        TaskScheduler.getInstance().schedule(task);
    }

    /**
     * Key 1 is set to 1, key 2 to -1, and key 3 holds a one-command list carrying name (102),
     * brand (103), locales (104) and content types (105). It is sent as command 6, op 1, with this
     * object as callback and taskId as tag, and sendRequest's status is returned.
     */
    public final TagConstant sendResourceInfoRequest(Object taskId, String resmap, String brandId, String locales, ObjectList contentTypes) {
    	IntObjectMap reqmap = new IntObjectMap();
        reqmap.put(1, new Integer(1));
        reqmap.put(2, new Integer(-1));

        ObjectList cmdlist = new ObjectList();
        IntObjectMap cmdmap = new IntObjectMap();
        cmdmap.put(102, (Object) resmap);
        cmdmap.put(103, (Object) brandId);
        cmdmap.put(104, (Object) locales);
        cmdmap.put(105, contentTypes);

        cmdlist.add(cmdmap);

        reqmap.put(3, cmdlist);

        return connection.sendRequest((byte)0,   
		        destination,  
		        (short)6, 
		        (short)1,
		        reqmap, 
		        this,
		        taskId);
    }

    /**
     * This and handleStore ignore their input and return zeroValue.
     */
    public final TagConstant handleFetch(Object taskId, TransportHeader hdr, short cmd, short op, InputStream data) {
        return TagConstant.zeroValue;
    }

    public final TagConstant handleStore(Object taskId, TransportHeader hdr, short cmd, short op, InputStream data) {
        return TagConstant.zeroValue;
    }

    /**
     * Only op 2 of commands 6 and 7 is processed. Other ops of those commands reach the repaint at
     * the end and return zeroValue, while unknown commands repaint and return category1Sub3.
     */
    public final TagConstant handleUpdate(Object taskId, TransportHeader hdr, short cmd, short op, InputStream data) {
        switch(cmd) {
            case 6:
                switch(op) {
                    case 2:
                		InputStream _data = data;
                		
                        IntObjectMap response = null;
                        // A read failure or a null result returns category2Sub4 before anything is
                        // logged or stored.
                        try {
                            response = (IntObjectMap) Marshaller.deserialize(_data);
                        } catch(IOException emm) {                            
                            return TagConstant.category2Sub4;
                        }
                        if(response == null) {
                            return TagConstant.category2Sub4;
                        }
                        
                        if(response.get(0) != null) {
                            log.error("Got error: " + response.get(0));
                        }

                        // Key 1 results are only logged here; processResourceInfo reads the list
                        // at key 3, even when key 0 reported an error.
                        ItemCollection results = response.getObjectList(1);
                        if(results != null) {
                            for(ElementIterator iter = results.iterator(); iter.hasMore(); ) {
                                log.info("Resource " + iter.next());
                            }
                        }

                        processResourceInfo(taskId, response);
                        break;

                    default:
                        break;
                }

                break;
                
            // Every op 2 path below returns from inside the try, so the final repaint is skipped
            // for it.
            case 7:

                Task task = null;
                switch(op) {
                    case 2:
                    	
                        try {
                        	
                        	PacketProtocol engine = Z7Socrates.getInstance().messageBus;
        					
        					task = TaskScheduler.getInstance().findTask(taskId);
        					
                            log.debug("Upgrade handler task: " + task);
                            // With no matching task, the payload is neither read nor acknowledged.
                            if(task == null) {
    							return TagConstant.zeroValue;
                            }

                            IntObjectMap response;
                            try {
                                response = (IntObjectMap) Marshaller.deserialize(data);
                            } catch(IOException emm) {
                                // A decode failure sends a negative acknowledgement with code -1
                                // to the header's destination code and tells the task
                                // category2Sub4.
                                engine.sendAck(hdr.destination.getCode(), taskId, false, (byte)-1);
                                task.handle(TagConstant.category2Sub4);									
    							return TagConstant.category2Sub4;
                            }

                            // The positive acknowledgement is sent as soon as the payload decodes,
                            // so null or error replies are still acknowledged.
                            engine.sendAck(hdr.destination.getCode(), hdr.source, taskId);

                            if(response == null){
                                log.error("Upgrade response is null");
                                task.handle(TagConstant.category1Sub4);									
    							return TagConstant.zeroValue;
                            }

                            // Key 0 must hold a ClientException whose code is codeZero, otherwise
                            // the task gets category1Sub4. A missing or differently typed key 0
                            // throws and lands in the catch below.
                            ClientException exception = (ClientException)(response.get(0));

                            StatusCode status = exception.code;
                            if(!status.equals(StatusCode.codeZero)) {
                                task.handle(TagConstant.category1Sub4);									
								return TagConstant.zeroValue;
                            }

                            // On success the decoded map becomes the task's result data before
                            // handle(zeroValue) notifies it.
                            task.getResult().data = response;

                            task.handle(TagConstant.zeroValue);
								return TagConstant.zeroValue;                            
                        } catch (Exception e) {
                            log.debug("Exception in upgrade task handling " + e);

                            if(task != null) {
                                task.handle(TagConstant.zeroValue);
                            } else {
                                CommandCanvas.clearDialogs();
                            }
							return TagConstant.zeroValue;                            
                        }

                    default:
                        break;
                }
                break;
                
            default:
                if(Z7Socrates.getCurrentDisplayable() instanceof Canvas)
                    ((Canvas) Z7Socrates.getCurrentDisplayable()).repaint();
                return TagConstant.category1Sub3;
        }

        if(Z7Socrates.getCurrentDisplayable() instanceof Canvas)
            ((Canvas) Z7Socrates.getCurrentDisplayable()).repaint();

        return TagConstant.zeroValue;
    }

    /**
     * The task leaves the scheduler's executing tasks first, so this happens even if a later cast
     * or lookup throws.
     */
    private static void processResourceInfo(Object taskId, IntObjectMap map) {
        TaskScheduler.getInstance().removeExecuting(taskId);
        
        // Entries with an error at key 0 are logged as warnings and skipped.
        ObjectList resultsList = (ObjectList)(map.getObjectList(3));

        ElementIterator iter = resultsList.iterator();
		while (iter.hasMore()) {
			IntObjectMap resourceInfo = (IntObjectMap) iter.next();

			if (resourceInfo.get(0) != null) {
				log.warn("GetResourceInfo : "
								+ resourceInfo
										.get(0));
				continue;
			}

            log.debug(resourceInfo.get(108).getClass().getName());
            
            // Only content types containing image are saved, so image/png qualifies and other
            // types are dropped. The Z7Resource is built from keys 102, 105, 103, 104, the date at
            // 106 and the bytes at 108.
            if(resourceInfo.getString(105).indexOf("image") != -1) {
                Z7Resource resource = new Z7Resource(
                		(String)resourceInfo.get(102),  
                		(String)resourceInfo.get(105), 
                		(String)resourceInfo.get(103),
                		(String)resourceInfo.get(104),
                		(Date)resourceInfo.get(106),
                		(byte[]) ((byte[]) resourceInfo.get(108)));
                Z7Socrates.getInstance().getStore().saveResource(resource);
            }
        }
    }
            
    /**
     * On a send failure the task, if the scheduler still knows it, gets category1Sub4; the status
     * byte is not examined.
     */
    public final void onResultWithCode(CompositeId destination, Object taskId, byte statusCode) {
        log.info("SDResourceContentHandler - Send failed");
        Task task = TaskScheduler.getInstance().findTask(taskId);
        if(task != null)
        	task.handle(TagConstant.category1Sub4);
    }

    /**
     * Success here and the timeout in onError are only logged; neither notifies the task.
     */
    public final void onResult(CompositeId destination, Object taskId) {
        log.info("SDResourceContentHandler - Send succeeded");
    }

    public final void onError(CompositeId destination, Object taskId) {
        log.info("SDResourceContentHandler - Send timed out");        
    }

	public static LogCanvas getLog() {
		return log;
	}

}
