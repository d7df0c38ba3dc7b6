/*
 * Moves a mail message's attachments over a listener made from the account's ping service, in
 * chunks of up to 32768 bytes. Downloads write into a FileConnection and uploads read local files.
 * Each chunk is one scheduled run of perform, and the direction field picks the download or upload
 * path. The transport callbacks then schedule the next chunk, queue a retry, or finish. offset and
 * downloadedBytes carry the position from one chunk to the next. When a download completes, a
 * confirm dialog can lead through handleCommand to a text, media or image viewer chosen by content
 * type or file extension.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Downloads and uploads mail attachments in chunks and opens downloaded ones.
 */
public final class AttachmentTransfer implements UiCommands, CommandListener,Task,TransportCallback,CommandHandler
{

    public LogCanvas log = LogCanvas.getInstance();

    private Displayable returnScreen;

    private ResponseListener transferService;

    /**
     * Request keys sent with every chunk request: the value getItemId writes for the message, plus
     * the file name, full size and estimated size that openAttachment stores.
     */
    private IntObjectMap attachmentInfo; 

    private  MailMessage source;
    private SyncItem attachment; 
    private Vector attachments;
    private int attachmentIndex;
    /**
     * Reused for every full upload chunk; its length equals the chunk size, so one readFully fills
     * exactly one chunk.
     */
    private byte[] buffer = new byte[32768]; 
    private int totalSize;
    private int estimatedSize; 
    private String fileName;
    private String fileUrl;
    private FileConnection file;
    private OutputStream output;
    private DataInputStream input;
    private int fileSize; 
    private int downloadedBytes; 
    private TextViewer viewer;
    /**
     * Returned by getResult and replaced with a fresh token for each scheduled chunk; the code's
     * own comments mark state 0 as ready, 3 as aborting and 4 as completed.
     */
    private StateHolder progress; 
    private MessageDialog notice;
    private Account session;
    /** 1 while downloading, 2 while uploading. */
    private byte direction = 1;
    /**
     * Byte position of the next upload chunk; onChunkUploaded advances it and it goes back to 0
     * for each new attachment.
     */
    private int offset;

    public AttachmentTransfer(MailMessage msg,Displayable returnScreen)
    {
        this.returnScreen = returnScreen;
        
        this.session = Z7Socrates.getInstance().appState.getCurrentAccount();
        this.source = msg;
        if(transferService == null)
            transferService = session.getPingService().createListener((short) 256, (byte)session.accountId,session.pingSender) ;
        attachmentInfo = new IntObjectMap( ); 
        // One-element array used as an out-parameter: getItemId fills size[0], and that value
        // becomes the first entry of attachmentInfo.
        int[] size = new int[1] ;
        session.connection.getSyncMap().getItemId( msg.getKey(),size);
        attachmentInfo.put( ResourceCodes.gammaCode1,new Integer( size[0]));
        Z7Socrates socrates = Z7Socrates.getInstance( );
        // Registers the account's ping service as the default content handler for this account
        // under code 254.
        socrates.messageBus.putDefaultContentHandler( (byte) session.accountId,(short) 254,session.getPingService() );
        
        
    }
    /**
     * Loads an attachment's name, sizes and file into this object; it must run before perform,
     * because every chunk path reads file, fileName and attachmentInfo.
     */
    public void openAttachment(SyncItem attachment,FileConnection file )
    {
    
        this.attachment = attachment;
        this.fileName = this.attachment .getFilename();
        SyncPartialData sizeInfo= attachment.getAttachmentInfo();
        this.totalSize =  sizeInfo .getFullSize();
        this.estimatedSize = sizeInfo .getEstSize();

        this.file =(FileConnection) file;
        if(this.file !=null)
            this.fileUrl = file.getURL( );
        // Stream references are dropped so the next chunk run opens fresh streams on the new file.
        this.input = null;
        this.output = null;
        this.attachmentInfo.put( ResourceCodes.gammaCode17,(Object) this.fileName.substring( fileName.lastIndexOf( '/')+1) );
        this.attachmentInfo.put( ResourceCodes.gammaCode50, new Integer(this.totalSize ));
        this.attachmentInfo.put( ResourceCodes.gammaCode56,new Integer(this.estimatedSize ));
        
        log.debug( "Attachment file url: " + fileUrl +" full size: "+ totalSize +" est size: "+ estimatedSize );
        
          }
    public void setAttachments(Vector attachments)
    {
        this.attachments = attachments; 
        
        // Registers this object for the upload callbacks (onChunkUploaded and the upload failure
        // handlers) that the attachments vector drives.
        transferService.addHandler(this);
    }
    /**
     * Start downloading the attachment.
     */
    public void start( )
    {
        direction = 1;
        progress = new StateHolder();
        progress.token = Z7Socrates.nextId();  
        downloadedBytes = 0;
        // The observer must be registered before the task is scheduled, or the first chunk's
        // download callbacks would not reach this object.
        transferService.addObserver( (TransportCallback) this );
        notice= new MessageDialog(Localizer.getString("downloadAttachment"),this);
        CommandCanvas.showDialog( notice );
        TaskScheduler.getInstance().schedule(this);
        
    } 
    /**
     * Switches to upload mode and opens the attachment at attachmentIndex for reading, then
     * advances the index. If the index is already past the vector's end, elementAt throws; an open
     * failure surfaces as IOException.
     */
    public void startNext() throws IOException
    {
        direction = 2;
        offset = 0;
        SyncItem attachment = (SyncItem)  attachments.elementAt( attachmentIndex++ );
        openAttachment(attachment,(FileConnection)Connector.open( attachment.getFilename(), Connector.READ ));
        progress = new StateHolder();
        progress.token = Z7Socrates.nextId();
        TaskScheduler.getInstance().schedule(this);
    }

    private void openContent()
    {
        openByType();
    }

    /**
     * Open the downloaded file in a viewer that fits its type.
     */
    private void openByType()
    {
        try
        {
            // MIME type prefixes are checked before file extensions, so a declared type wins. A
            // file that matches nothing and does not end in ".txt" is left unopened and no screen
            // changes.
            String type = attachment.getContentType( ).toLowerCase( );

            if ( type.startsWith( "text" ) )
            {
                showText( );

                return;
            }

            if ( type.startsWith( "audio" ) || type.startsWith( "video" ) )
            {
                showMedia( );

                return;
            }

            if ( type.startsWith( "image" ) )
            {
                ( (Connection) file ).close( );
                showImage( );

                return;
            }

            if ( FileUtil.isMediaFile( fileName ) )
            {
                showMedia( );

                return;
            }
            else
                if ( FileUtil.isImageFile( fileName ) )
            {
                ( (Connection) file ).close( );
                showImage( );

                return;
            }
            else if(!fileName.toLowerCase().endsWith(".txt"))
                return;

            showText( );
        }
        catch ( IOException e )
        {
            log.errorWithCause( "Cannot open the file",e  );
        }

    }

    /**
     * Show up to 5120 bytes of the file as text.
     *
     * @exception IOException if the file cannot be read
     */
    private void showText() throws IOException
    {        
        if ( input == null )
        {
            input = file.openDataInputStream( );
        }    
        
        int fileSize= (int) file.fileSize( );
        // Reads at most 5120 bytes. A 12000-byte file reads 5120 bytes and gets the
        // useNativeViewer hint appended; a 300-byte file reads all 300 bytes and gets no hint.
        int size = fileSize > 5120 ? 5120 : fileSize; 
        
        
        byte[] b =new byte[size];
        
        
        input.readFully( b );
        input.close( );
        // Used when none of the byte order marks below is found.
        String encoding =  "GBK";
        String text = null;

        // pick the encoding from the byte order mark
        if ( b.length > 1 && b[ 0 ] == (byte) 254 && b[ 1 ] == (byte) 255 )
        {
            text = new String( b, "UTF-16BE" );
        }
        else  if(b.length > 1 && b[0] == (byte) 255 && b[ 1 ] == (byte) 254 && (b.length < 3 || b[2] != (byte) 255)  )
        {
            text = new String( b, "Unicode" );
        }  else
        
        if(b.length > 2 && b[ 0 ] == (byte) 239 && b[ 1 ] == (byte) 187 && b[2] == (byte) 191  )
            text = new String( b, "UTF-8" );
        else
        
        
            text = new String( b, encoding );
        
        if(fileSize>5120)
            text +="\n" + Localizer.getString( "useNativeViewer" );
        // The viewer is built once and reused for later text openings; its back command comes to
        // commandAction.
        if ( viewer == null )
        {

            viewer = new TextViewer( );
            viewer.setTitle( fileName );
            viewer.addCommand( UiCommands.backCommand );
            viewer.setCommandListener( this );
        }
        viewer.setText( text, true );

        Z7Socrates.showDisplayable( viewer );
    }

    /**
     * Play the file in a media screen.
     *
     * @exception IOException if the file cannot be closed
     */
    private void showMedia( ) throws IOException
    {
        ( (Connection) file ).close( );
        // The file connection is closed first because the screen reopens the content from fileUrl.
        MediaScreen scr = new MediaScreen( fileUrl ,returnScreen);
        scr.setTitle( fileName );
        scr.addCommand( UiCommands.backCommand );
        scr.addCommand( UiCommands.playCommand );
        scr.setCommandListener( this );
        scr.play();
    }

    /**
     * Show the file as an image.
     *
     * @exception IOException if the file cannot be closed
     */
    private void showImage( ) throws IOException
    {
        ( (Connection) file ).close( );

        ImageViewScreen scr = new ImageViewScreen( fileUrl ,returnScreen);

        // If the image cannot be loaded, the screen goes back to returnScreen and open dialogs are
        // left in place.
        if ( scr.loadImage( ) )
        {
            scr.setTitle( fileName );

            Z7Socrates.showDisplayable( scr );
            CommandCanvas.clearDialogs(  );
        }
        else
        {
            Z7Socrates.showDisplayable( returnScreen );

        }

    }
    
    /**
     * Needs progress, which start or startNext creates. State 3 makes onDataReceived drop any
     * chunk that arrives late. onDisconnect then deletes the partial file and unregisters the
     * observer.
     */
    public void cancel()
    {
        progress.state = 3; // aborting
        onDisconnect(  );
        Z7Socrates.showDisplayable( returnScreen );
    }
    public void handle( Object obj )
    {
        if ( obj instanceof Exception )
        {
            // Only Exception objects produce a dialog, and its message depends on whether a
            // download (1) or an upload was running.
            CommandCanvas.showDialog( direction == 1 ? new MessageDialog( Localizer.getString( "cannotDownload" ) , 256 ):  new MessageDialog( Localizer.getString( "uploadFailed" ) , 256      ) );
    
         
        }
        
    }
    public StateHolder getResult( )
    {
        return progress;
    }
    public int getStatus( )
    {
        // Returns the current account's id.
        return session.accountId;
    }
    public void perform( ) throws Exception
    {
        if(direction==1 )
              startDownload( );
        else
            startUpload( );
            
        
        
    }
    private void startDownload( ) throws Exception
    {
        // The observer is removed and added again on every chunk run. Retries need this, because
        // onPacketReceived removes the observer before queueing a retry.
        transferService.removeObserver( this );
        transferService.addObserver( this );
        // The target file is created before the first request so that onDataReceived can open
        // output streams on it.
        if(!file.exists( ))
            file.create( );
        // If no connection can be made, no request is sent and no callback follows for this run.
        if ( !Z7Socrates.getInstance( ).sessionManager.connect( ) )
            return;

        log.debug( "Downloading localsize" + downloadedBytes + " identf:" + attachmentInfo );
        // Requests up to 32768 bytes from the bytes already stored; after two full chunks,
        // downloadedBytes is 65536.
        transferService.sendRequest( attachmentInfo, downloadedBytes, 32768 );
        
    }
    private void startUpload( ) throws Exception
    {
        // Re-registers the upload handler; onUploadFailed removes it before queueing a retry.
        transferService.removeHandler(  this );
        transferService.addHandler(  this );
        if(file !=null && file.exists() && file.canRead( ))
        {
            // One stream is kept across chunks so each readFully continues where the previous
            // chunk stopped.
            if(input == null )
                input = file.openDataInputStream(  );
            fileSize = (int) file.fileSize( );
            int remaining =fileSize - offset;
            log.debug( "Remaining:"+remaining );
            // For a 70000-byte file: offset 0 and offset 32768 each send a full buffer with the
            // last flag false, then offset 65536 sends the final 4464 bytes with true. A file of
            // exactly 32768 bytes goes out as one final chunk. When remaining is 0, nothing is
            // sent.
            if ( remaining > 32768 )
            {
                input.readFully( buffer );
                transferService.sendRequestWithData( attachmentInfo, offset,
                    buffer, fileSize, false );

            }
            else if ( remaining > 0 )
            {

                byte[] lastChunk = new byte[ remaining ];
                input.readFully( lastChunk );
                transferService.sendRequestWithData( attachmentInfo, offset,
                    lastChunk, fileSize, true );
                
            }
        }
        else
        {
            // An unreadable file only shows a dialog when a CommandCanvas is on screen; no
            // callback follows, so the upload stops here.
            Displayable current = Z7Socrates.getCurrentDisplayable();
            if ( current instanceof CommandCanvas )
                CommandCanvas.showDialog(new MessageDialog (Localizer.getString( "cannotReadAttachedFile" ), 1024 ));
        }
    }
    /**
     * Handles the back and play commands of the viewers.
     *
     * @param c The command.
     * @param displayable The displayable.
     */
    public void commandAction( final Command c, final Displayable displayable )
    {
        if ( c == UiCommands.backCommand )
        { 
            // Media playback is cancelled before leaving the screen.
            if(displayable instanceof MediaScreen)
                ((MediaScreen) displayable).cancel();
            CommandCanvas.clearDialogs();
            Z7Socrates.showDisplayable( returnScreen );

            return;
        }
        else if ( c == UiCommands.playCommand )
        {
            ( ( MediaScreen ) displayable ).play();
        }
    }

    /**
     * A chunk download failed; retry it or give up.
     *
     * @param exception The failure.
     */
    public void onPacketReceived( ClientException exception )
    {   
        log.info("Download Failed " + exception );
        // Retries when the session status is 4 or the failure code is codeHundredFour, the code
        // AckListener uses for a negative acknowledgement. downloadedBytes stays unchanged, so the
        // retry asks again from the same offset. Any other failure deletes the partial file.
        if ( session.status == 4 ||
            exception.code == StatusCode.codeHundredFour)
        {
            progress.state = 0; // ready
            log.debug( "ChunkDownload added to retriables" );
            TaskScheduler.getInstance().addRetry(this );
            transferService.removeObserver( this );
        }
        else
        {
            deleteFile();
            transferService.removeObserver( this );
            CommandCanvas.clearDialogs( );
            CommandCanvas.showDialog(new MessageDialog (Localizer.errorMessage( exception.code ),1024 ));    
                
         
        }
        
        
       
    }
    public void onDataReceived( int chunkOffset, byte[] content, boolean last )
    {
        log.debug("chunkDownloaded");
        // Drops data that arrives after cancel has marked the transfer as aborting.
        if(progress.state == 3 ) return; 
        try
        { 
            if ( content.length != 0 )
            { 
                // Writes at the offset the server reports for this chunk. The stream is opened and
                // closed for every chunk, so none stays open between callbacks.
                output = file.openOutputStream( chunkOffset );
                output.write( content );
                output.close( );
                output = null;
                downloadedBytes += content.length;
            }
            // A non-empty chunk that is not the last schedules the next request. An empty chunk
            // ends the download even when last is false.
            if ( ( content.length != 0 ) &&
                !last  ) 
            {
                progress = null;
                System.gc();
                progress = new StateHolder();
                progress.token = Z7Socrates.nextId();
                TaskScheduler.getInstance().schedule(this);
                return;
            }
            transferService.removeObserver( this );
            progress.state = 4; // completed
           
            CommandCanvas.clearDialogs();
            String type =attachment.getContentType( ).toLowerCase( );
            
            // Repeats the type and extension tests of openByType, so the confirm dialog is offered
            // only for files that one of the viewers can open.
            if ( type.startsWith( "text" ) || type.startsWith( "audio" ) || type.startsWith( "video" ) || type.startsWith( "image" ) || FileUtil.isMediaFile( fileName ) || FileUtil.isImageFile( fileName ) || fileName.toLowerCase().endsWith(".txt")){
                
                MessageDialog dialog = new MessageDialog( Localizer.getString( "confirmOpenAttachment" ), 32 );
                CommandCanvas.showDialog(dialog);
                // Routes the dialog's answer to handleCommand.
                dialog.fallbackListener =this ;
            } else {
                Z7Socrates.showDisplayable(returnScreen);
                Hashtable map = new Hashtable();
                map.put("{0}", fileName );
                // {0} receives the file name and {1} the saved path.
                map.put("{1}", file.getPath()+ file.getName() );
                CommandCanvas.showDialog(new MessageDialog(Localizer.getString( "theAttachment", map ) , 256 ));
            }
          
        }
        catch ( IOException e )
        {

            log.errorWithCause( "Download data error",e );
            // A stream left open by a failed write is closed. No retry is queued and the partial
            // file stays.
            if ( output != null )
            {
                try { output.close( ); } catch ( IOException ce ) { }
                output = null;
            }
           
            Z7Socrates.showDisplayable( returnScreen );

        }
    }
    /**
     * Same cleanup as onDisconnect: the partial file is deleted in the background, the observer is
     * removed and dialogs are cleared.
     */
    public void onError(  )
    {   
        log.info("downloadCancelFailed" );
        deleteFile();
        
        transferService.removeObserver( this );
        CommandCanvas.clearDialogs( );
    }
    public void onDisconnect(  )
    {
        log.info("downloadCanceled" );
        deleteFile();
        
        transferService.removeObserver( this );
        CommandCanvas.clearDialogs( );
    }
   

    /**
     * Downloading the attachment info failed.
     *
     * @param exception The failure.
     */
    public void onPacketSent( ClientException exception )
    {
        // The observer is removed and an error dialog is shown; no retry is queued here.
        log.error( "infoDownloadedFailed" );
       
        transferService.removeObserver( this );
        CommandCanvas.showDialog(new MessageDialog (Localizer.getString( "dataDownloadFailed" ),1024 ));
    }

    public void onConnect(  )
    {
        log.info("infoDownloaded");

    }
    public void onUploadFailed( ClientException exception )
    {
        // A retry is queued only when the mail store lookup for the source message returns null.
        // If the lookup finds it, the handler is removed and no retry or dialog follows.
        if ( session.status == 4 ||
            exception.code == StatusCode.codeHundredFour)
        {
            progress.state = 0; // ready
            transferService.removeHandler( this );
            if ( session.getMailStore().lookup(source.accountId ,source.type) == null)
            {
                log.debug( "ChunkUpload added to retriables " + progress );
                TaskScheduler.getInstance().addRetry(this );
                return;
            }
           
        }
        else 
        { 
            transferService.removeHandler( this );
            log.error("chunkUploadFailed");
            CommandCanvas.showDialog(new MessageDialog (Localizer.getString( "uploadFailed" ),1024 ));
        }
        
       
    }
    public void onChunkUploaded( int chunkOffset, int chunkSize )
    {
        // For a 70000-byte file, chunkOffset 65536 and chunkSize 4464 give remaining 0 and offset
        // 70000, so the next attachment starts or the upload ends.
        int remaining = fileSize - chunkOffset - chunkSize ;
        offset = chunkOffset + chunkSize;
        log.info("chunkUploaded. offset=" + (offset) + "  remaining=" + (remaining));
        try
        {
            if ( remaining <= 0 )
            {
                // attachmentIndex already points past the current attachment, because startNext
                // and this branch both post-increment it.
                if( attachmentIndex < attachments.size()  ) 
                { 
                    log.debug("Next Attachment");
                    // The finished file's stream and connection are closed before the next one is
                    // opened.
                    if ( input != null )
                        input.close();
                    if ( file != null )
                        ((Connection)file).close();
                    SyncItem attachment = (SyncItem)  attachments.elementAt( attachmentIndex++ );
                    openAttachment(attachment,(FileConnection)Connector.open( attachment.getFilename(), Connector.READ ));
                    offset = 0;
                    input = null;
                    progress = new StateHolder();
                    progress.token = Z7Socrates.nextId();
                    TaskScheduler.getInstance().schedule(this);
                    return;
                }
                else 
                {
                    log.debug("All attachments uploaded");
                }
                // The last attachment is done, so the handler is removed and the input and
                // connection are closed.
                transferService.removeHandler( this );
                input.close();
                ((Connection)file).close();
                log.debug("Upload done");
            }  else {
                log.debug("Scheduling next upload task" );
                progress = new StateHolder();
                progress.token = Z7Socrates.nextId();
                TaskScheduler.getInstance().schedule(this);
                return;
            }
        }
        catch ( IOException e )
        {
            
            log.error("Error uploading chunk");
            transferService.removeHandler( this );
            CommandCanvas.showDialog(new MessageDialog (Localizer.getString( "uploadFailed" ),1024 ));

        }
    }

    public void onInfoUploadFailed(  )
    {
        log.error("infoUploadFailed");
        transferService.removeHandler( this );
        CommandCanvas.showDialog(new MessageDialog (Localizer.getString( "uploadFailed" ),1024 ));
    }

    public void onInfoUploaded(  )
    {
        log.info("infoUploaded");
        transferService.removeHandler( this );
    }
   
    public void onUploadCancelFailed(  )
    {
       
        log.error("uploadCancelFailed"   );
      
        transferService.removeHandler( this );
        CommandCanvas.clearDialogs();
    }

    public void onUploadCanceled(  )
    {
       
        log.info("uploadCanceled"   );
        transferService.removeHandler( this );
        CommandCanvas.clearDialogs();
    }
    private void deleteFile()
    {
        // Deletes on a new thread, so the file may still exist when this method returns.
        new Thread()
        {
              public void run()
              {
                  if(file != null)
                      try
                      {
                        file.delete( );
                    }
                    catch ( IOException e )
                    {
                        log.error( "Cannot delete file: " + file.getName( )  );
                      
                    }
              }
       
         }.start();
  
        
      }
    public void handleCommand( final Command c, final MessageDialog dg )
    {
        if ( c == dg.positiveCommand )
        {

            // Opening happens before the dialog is dismissed; any other command clears the dialogs
            // and returns to returnScreen.
            openContent(  );

            dg.dismiss(  );
        }
        else
        {
            // back
        	CommandCanvas.clearDialogs();
            Z7Socrates.showDisplayable( returnScreen );

        }
    }
}
