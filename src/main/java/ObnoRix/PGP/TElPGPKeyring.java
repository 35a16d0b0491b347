/*
 * Keeps OpenPGP keys in two lists, secret keys and public keys without a matching secret key, and
 * moves them to and from byte streams, files and Java streams. Loading pulls bytes through
 * FOnRead, picks armored or binary parsing from the first significant byte, and lets a stream
 * processor call onPacket, which builds one key at a time and commits a copy of it into the lists.
 * Saving gives each key a write callback, either straight to FOnWrite or through an armoring
 * stream fed from FMiddleSpool. Public indexes cover both lists: public-only keys first, then the
 * public parts of secret keys. Most methods take the FSharedResource lock, often nested inside an
 * outer hold.
 */
package ObnoRix.PGP;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElFileStream;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElSharedResource;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;

import java.io.InputStream;
import java.io.OutputStream;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPGPKeyring extends TSBBaseObject 
{
	/**
	 * Reader/writer lock around both key lists. Each method that takes it pairs waitToRead or
	 * waitToWrite with done() in a finally block, and many take it again by calling other public
	 * accessors while already holding it.
	 */
	TElSharedResource FSharedResource;

    /**
     * When false, saveSecret sets the 1 bit in each secret key's write flags for the length of
     * that key's save. The constructor starts it false.
     */
    boolean FSaveSecretKeySignatures;
    /**
     * Public keys with no matching secret key. addSecretKey drops an entry from here when a secret
     * key with an equal public part is added, so that key does not appear twice in the combined
     * public index.
     */
    ArrayList FPublicList; 
    /**
     * Secret keys. Their public parts form the tail of the combined public index, after every
     * entry of FPublicList.
     */
    ArrayList FSecretList;
    /**
     * Stream used by onSelfRead and onSelfWrite. It is set only while a stream-based load or save
     * runs, and it is reset to null in their finally blocks.
     */
    TElStream FActiveStream;
    /**
     * Packet parser. During load its OnPacket points at onPacket or at the key being built, and in
     * armored mode it reads from FMiddleSpool through onProcessorRead.
     */
    TElPGPStreamProcessor FProcessor;
    // dearmoring stream used when loading armored keys
    TObject FStream;
    // armoring stream used when saving with armor
    TObject FArmoringStream;
    /**
     * Set by onStreamFinish when the dearmoring stream ends a block during load. During an armored
     * save it is set after the last key, so onStreamRead can signal the end of input.
     */
    boolean FStreamFinished;
    /**
     * Sink for saved bytes. savePublic and saveSecret do nothing while its method code is null.
     */
    TSBPGPWriteEvent FOnWrite = new TSBPGPWriteEvent();
    /**
     * Source for loaded bytes. internalLoad does nothing while its method code is null.
     */
    TSBPGPReadEvent FOnRead = new TSBPGPReadEvent();
    /**
     * Key being assembled from packets during load. onPacket commits it when the next key starts,
     * or internalLoad commits it after the input or block ends, and the pending object is then
     * freed.
     */
    TElPGPPublicKey FLastPublic; 
    TElPGPSecretKey FLastSecret; 
    /**
     * Bytes already taken from the source while probing for armor (at most one). onSelfRead hands
     * them back first, so the parser still sees the byte the probe stopped on.
     */
    byte[] FSpool;
    /**
     * Hand-off buffer between two stream stages: dearmored output to the packet processor on load,
     * and key output to the armoring stream on save. Writers append to it and then pump the
     * consumer until the buffer is empty.
     */
    byte[] FMiddleSpool;
    /**
     * Only the 4 bit is used, as the write-trust flag. savePublic and saveSecret copy it into each
     * key's own flags while that key is saved.
     */
    int FWriteFlags;
    /**
     * Armor boundary used on save. An empty or null value selects a default that differs for
     * public and secret output.
     */
    String FArmorBoundary;
    /**
     * Headers written into armored output. When the list is empty, a single Version header is
     * written instead.
     */
    TElStringList FArmorHeaders;

    static {
        fpc_init_typed_consts_helper();
    }
    
    /**
     * Receives each top-level packet while no key is taking packets. A new key packet means the
     * pending key is complete, so that key is committed first. Tags 5 and 6 start a secret and a
     * public key, tag 10 is passed over, and any other tag throws.
     */
    final void onPacket(TObject Sender, byte PacketType, TElPGPEntity[] Entity, TSBBoolean Stop)
    {
    	try {
	    	try {
	    		// This nests inside the write lock that internalLoad already holds.
	    		FSharedResource.waitToWrite();
	    		
	            // The add methods store their own copy, so the pending object is freed through
	            // freeAndNil's one-element array and the field reads back as what freeAndNil
	            // leaves there.
	            if (FLastPublic != null) {
	                addPublicKey(FLastPublic);
	                
	                Object[] tempObj = new Object[1];
	                tempObj[0] = FLastPublic; 
	                SBUtils.freeAndNil(tempObj);
	                FLastPublic = (TElPGPPublicKey)tempObj[0]; 
	            }
	            
	            if (FLastSecret != null) {
	                addSecretKey(FLastSecret);
	                
	                Object[] tempObj = new Object[1];
	                tempObj[0] = FLastSecret; 
	                SBUtils.freeAndNil(tempObj);
	                FLastSecret = (TElPGPSecretKey)tempObj[0];
	            }
	            
	            // With a key pending, its packets go to that key's onKeyPacket, because the
	            // processor's OnPacket has been redirected there. Only packets the key does not
	            // take can reach this switch.
	            switch (PacketType) {
	                case 0x05 :
	                    FLastSecret = new TElPGPSecretKey();
	                    // The new key's FOnLastPacket is pointed at this method before the
	                    // processor is redirected to the key.
	                    new TSBPGPPacketEvent( this, "onPacket",
	                    		new Class[] {TObject.class, byte.class, Class.forName("[LObnoRix.PGP.TElPGPEntity;"), TSBBoolean.class }).fpcDeepCopy(FLastSecret.FOnLastPacket);
	                    ((TElPGPStreamProcessor)Sender).setOnPacket(new TSBPGPPacketEvent( FLastSecret, "onKeyPacket",
								new Class[] {TObject.class, byte.class, Class.forName("[LObnoRix.PGP.TElPGPEntity;"), TSBBoolean.class }));
	                    // The key packet that caused this call has already been delivered, so it
	                    // is passed to the new key by hand. After that, the processor calls the
	                    // key directly.
	                    FLastSecret.onKeyPacket(Sender, PacketType, Entity, Stop);
	                    break;
	                    
	                case 0x06 :
	                    FLastPublic = new TElPGPPublicKey();
	                    new TSBPGPPacketEvent( this, "onPacket",
	                    		new Class[] {TObject.class, byte.class, Class.forName("[LObnoRix.PGP.TElPGPEntity;"), TSBBoolean.class }).fpcDeepCopy(FLastPublic.FOnLastPacket);
	                    ((TElPGPStreamProcessor)Sender).setOnPacket(new TSBPGPPacketEvent(FLastPublic, "onKeyPacket",
								new Class[] {TObject.class, byte.class, Class.forName("[LObnoRix.PGP.TElPGPEntity;"), TSBBoolean.class }));
						FLastPublic.onKeyPacket(Sender, PacketType, Entity, Stop);
	                    break;
	                    
	                case 0x0A :
	                    break;
	                    
	                default :
	                	// Reached, for example, when the stream starts with a non-key packet
	                	// before any key packet.
	                	throw new EElPGPInvalidPGPKeyringPacketSequence("Invalid keyring packet sequence");
	            }
	            
			} finally {
				FSharedResource.done();
			}
    	} catch (Throwable e) {
    		// Checked exceptions from Class.forName and the callbacks leave this method unchanged.
    		throw rethrow(e);
    	}
    }
    
    /**
     * Read callback installed by the stream-based load. Bytes in FSpool are served before any
     * stream read, which gives back the byte isKeyArmored consumed. Example: FSpool holds one byte
     * and MaxSize is 1, so Written is 1, the spool shrinks to 0, and the next call reads
     * FActiveStream.
     */
    final void onSelfRead(TObject Sender, TObject UserData, byte[][] Buffer, int MaxSize, int[] Written, TSBBoolean Last) {
    	
    	if ((FSpool != null ? FSpool.length : 0) <= 0) {
            if (FActiveStream != null) {
                Written[0] = FActiveStream.read(Buffer[0], 0, MaxSize);
    			// Last becomes true once the position reaches the stream's length, even when this
    			// same read returned data.
    			TSBBoolean.assign(FActiveStream.getLength() <= FActiveStream.getPosition()).fpcDeepCopy(Last);
    		} else {
                // With no active stream, the source counts as empty and finished.
                TSBBoolean.assign(true).fpcDeepCopy(Last);
                Written[0] = 0;
    		}
    	} else {
            Written[0] = (int)SBUtils.min(MaxSize, FSpool.length);
            SBUtils.sbMove(FSpool, 0, Buffer[0], 0, Written[0]);
            // The remaining spooled bytes are shifted to the front before the array is shrunk, so
            // the next call serves them in order.
            SBUtils.sbMove(FSpool, Written[0], FSpool, 0, FSpool.length - Written[0]);
            FSpool = (byte[]) system.fpc_setlength_dynarr_generic(FSpool, new byte[FSpool.length - Written[0]], false, true);
            // Last stays false here because FActiveStream has not been read yet.
            TSBBoolean.assign(false).fpcDeepCopy(Last);
    	}
    	
    }
    
    /**
     * Write callback installed by the stream-based save. Bytes go to FActiveStream and are dropped
     * while it is null.
     */
    final void onSelfWrite(TObject Sender, TObject UserData, byte[] Buffer, int Index, int Size) {
    	if (FActiveStream != null) {
            FActiveStream.write(Buffer, Index, Size);
        }
    }
    
    /**
     * Output callback of the dearmoring stream during an armored load. Decoded bytes are appended
     * to FMiddleSpool; for example, an old length of 3 plus 5 new bytes gives 8, with the copy
     * starting at offset 3. The packet processor is then pumped.
     */
    final void onStreamWrite(TObject Sender, TObject UserData, byte[] Buffer, int Index, int Size) {
    	int oldSize = (FMiddleSpool != null ? FMiddleSpool.length : 0);
    	FMiddleSpool = (byte[]) system.fpc_setlength_dynarr_generic(FMiddleSpool, new byte[(oldSize + Size)], false, true);
    	SBUtils.sbMove(Buffer, Index, FMiddleSpool, oldSize, Size);
    	
    	// The loop ends only when onProcessorRead has taken every spooled byte, so the spool is
    	// empty when this returns.
    	while ((FMiddleSpool != null ? FMiddleSpool.length : 0) > 0) {
    		FProcessor.dataAvailable();
    	}
    }
    
    /**
     * Finish callback of the dearmoring stream. internalLoad's pumping loop watches this flag to
     * find the end of one armored block.
     */
    final void onStreamFinish(TObject Sender) {
    	FStreamFinished = true;
    }
    
    /**
     * Read callback of the packet processor during an armored load. It hands over up to MaxSize
     * bytes from the front of FMiddleSpool and compacts the rest. Last mirrors FStreamFinished
     * alone, not whether bytes remain.
     */
    final void onProcessorRead(TObject Sender, TObject UserData, byte[][] Buffer, int MaxSize, int[] Written, TSBBoolean Last) {
    	int len = (FMiddleSpool != null ? FMiddleSpool.length : 0);
        Written[0] = (int)SBUtils.min(MaxSize, len);
        SBUtils.sbMove(FMiddleSpool, 0, Buffer[0], 0, Written[0]);
        SBUtils.sbMove(FMiddleSpool, Written[0], FMiddleSpool, 0, len - Written[0]);
        FMiddleSpool = (byte[]) system.fpc_setlength_dynarr_generic(FMiddleSpool, new byte[len - Written[0]], false, true);
        TSBBoolean.assign(FStreamFinished).fpcDeepCopy(Last);
    }
    
    /**
     * Write callback given to each key during an armored save. The key's bytes are placed in
     * FMiddleSpool and the armoring stream is pumped until onStreamRead has taken them all. The
     * save methods start the spool empty and this loop always leaves it empty, so oldSize is 0
     * here and a length of Size holds the whole chunk.
     */
    final void onKeyWrite(TObject Sender, TObject UserData, byte[] Buffer, int Index, int Size) {
    	int oldSize = (FMiddleSpool != null ? FMiddleSpool.length : 0);
    	FMiddleSpool = (byte[]) system.fpc_setlength_dynarr_generic(FMiddleSpool, new byte[Size], false, true);
    	SBUtils.sbMove(Buffer, Index, FMiddleSpool, oldSize, Size);
    	while ((FMiddleSpool != null ? FMiddleSpool.length : 0) > 0) {
            ((TElPGPArmoringStream) FArmoringStream).dataAvailable();
    	}
    }
    
    /**
     * Read callback of the armoring stream during save. Unlike onProcessorRead, Last is true only
     * when FStreamFinished is set and nothing is left in FMiddleSpool, so the end of input is
     * signalled only after the last queued byte has been handed over.
     */
    final void onStreamRead(TObject Sender, TObject UserData, byte[][] Buffer, int MaxSize, int[] Written, TSBBoolean Last) {
    	int len = (FMiddleSpool != null ? FMiddleSpool.length : 0);
        Written[0] = (int)SBUtils.min(MaxSize, len);
        SBUtils.sbMove(FMiddleSpool, 0, Buffer[0], 0, Written[0]);
        SBUtils.sbMove(FMiddleSpool, Written[0], FMiddleSpool, 0, len - Written[0]);
        FMiddleSpool = (byte[]) system.fpc_setlength_dynarr_generic(FMiddleSpool, new byte[len - Written[0]], false, true);
        TSBBoolean.assign((FStreamFinished) && ((FMiddleSpool != null ? FMiddleSpool.length : 0) == 0)).fpcDeepCopy(Last);
    }
    
    /**
     * Returns a copy of the handler, so changing the result leaves FOnRead as it was.
     */
    protected TSBPGPReadEvent getOnRead() {
    	TSBPGPReadEvent result = null; 
    	result = new TSBPGPReadEvent();
        FOnRead.fpcDeepCopy(result);
		return result;
	}
    
    /**
     * The value is copied into FOnRead; the object passed in is not kept.
     */
    protected void setOnRead(TSBPGPReadEvent value) {
		value.fpcDeepCopy(FOnRead);
	}
    
    /**
     * Returns a copy of the handler; internalSave relies on this to save and later restore the
     * user's writer.
     */
    protected TSBPGPWriteEvent getOnWrite() {
    	TSBPGPWriteEvent result = null; 
    	result = new TSBPGPWriteEvent();
        FOnWrite.fpcDeepCopy(result);
		return result;
	}
    
    protected void setOnWrite(TSBPGPWriteEvent value) {
		value.fpcDeepCopy(FOnWrite);
	}

    /**
     * Loads from whatever FOnRead currently supplies. The stream overload reaches the same parser
     * with FOnRead temporarily replaced by onSelfRead.
     */
    protected final void load() {
        SBUtils.checkLicenseKey();
        // The licence test runs before any byte is read. A failed test throws EElLicenseError and
        // leaves the ring untouched.
        if (!SBUtils.swSPackageIncluded(2)) {
            throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
        }
        internalLoad();
    }

    /**
     * The work of load behind the licence check.
     */
    final void internalLoad() {
    	// Runs under the write lock only when FOnRead is set. Armored input is parsed block by
    	// block: each pass wires the dearmoring stream to onStreamWrite and the processor to
    	// onProcessorRead, pumps until onStreamFinish, commits the last key, and skips ahead to
    	// the next '-'. Binary input is parsed by one synchronous process() call that reads
    	// FOnRead.
    	try {
	    	// The frame carries the read buffer B, the last Written count and the Last flag
	    	// between this method and isKeyArmored.
	    	TElPGPKeyringLoadFrame state = new TElPGPKeyringLoadFrame();
	    	state.spareB = new byte[0];
	    	state.spareWritten = 0;
	    	state.keyring = this;
	    	
	
	    	if (state.keyring.FOnRead.method.code != null) {
	
	    		try {
	    			state.keyring.FSharedResource.waitToWrite();
	    			
	    			// isKeyArmored leaves the byte it stopped on in FSpool. Only onSelfRead reads
	    			// FSpool, so that byte is replayed to the parser when FOnRead is onSelfRead.
	    			if (isKeyArmored(state)) {
	    				((TElPGPStream)state.keyring.FStream).setOnRead(state.keyring.FOnRead);
	    				((TElPGPStream)state.keyring.FStream).setOnWrite(new TSBPGPWriteEvent(state.keyring, "onStreamWrite", 
																new Class[] {TObject.class, TObject.class, Class.forName("[B"), int.class, int.class}));
	    				((TElPGPStream)state.keyring.FStream).setOnFinish(new TNotifyEvent(state.keyring, "onStreamFinish", new Class[] {TObject.class}));
	                    ((TElPGPDearmoringStream)state.keyring.FStream).setMultiPart(true);
	    				// One pass per armored block. The loop repeats until the source reports
	    				// Last during the scan for the next block.
	    				do {
	    					// Per-block reset. A finish flag left true from the previous block
	    					// would make the pumping loop below exit before reading anything.
	    					state.keyring.FStreamFinished = false;
	    					state.keyring.FMiddleSpool = new byte[0];
	    					state.keyring.FProcessor.setOnRead(new TSBPGPReadEvent(state.keyring, "onProcessorRead", 
																	new Class[] {TObject.class, TObject.class, Class.forName("[[B"), int.class, Class.forName("[I"), TSBBoolean.class}));
	    					// Async mode pairs with the dataAvailable calls in onStreamWrite that
	    					// feed the processor.
	    					state.keyring.FProcessor.setAsyncMode(true);
	    					state.keyring.FLastPublic = null;
	    					state.keyring.FLastSecret = null;
	    					// OnPacket is reset on each pass because onPacket redirects it to
	    					// whichever key was being built.
	    					state.keyring.FProcessor.setOnPacket(new TSBPGPPacketEvent(state.keyring, "onPacket",
																		new Class[] {TObject.class, byte.class, Class.forName("[LObnoRix.PGP.TElPGPEntity;"), TSBBoolean.class }));
	    					state.keyring.FProcessor.process(null, null);
	    					((TElPGPStream)state.keyring.FStream).process(null, null);
	    					// Pumps the dearmoring stream until onStreamFinish marks the end of
	    					// this block. Decoded bytes reach the processor through onStreamWrite
	    					// along the way.
	    					while (!state.keyring.FStreamFinished) {
	    						((TElPGPStream)state.keyring.FStream).dataAvailable();
	    					}
	    					
	    					// The block's last key is never followed by another key packet, so it
	    					// is committed here instead of in onPacket.
	    					if (state.keyring.FLastPublic != null) {
	    						state.keyring.addPublicKey(state.keyring.FLastPublic);
	    						
	    						Object[] tempObj = new Object[1];
	    		                tempObj[0] = state.keyring.FLastPublic; 
	    		                SBUtils.freeAndNil(tempObj);
	    		                state.keyring.FLastPublic = (TElPGPPublicKey)tempObj[0]; 
	    					}
	    					
	    					if (state.keyring.FLastSecret != null) {
	    						state.keyring.addSecretKey(state.keyring.FLastSecret);
	    						
	    						Object[] tempObj = new Object[1];
	    		                tempObj[0] = state.keyring.FLastSecret; 
	    		                SBUtils.freeAndNil(tempObj);
	    		                state.keyring.FLastSecret = (TElPGPSecretKey)tempObj[0]; 
	    					}
	    					
	    					// skip to the start of the next armored block
	    					state.keyring.FSpool = new byte[0];
	    					// The scan below reads one byte at a time until it reaches a '-' or
	    					// the end of input. Bytes between blocks are discarded.
	    					TSBBoolean.assign(false).fpcDeepCopy(state.Last);
	    					boolean isDash;
	    					do {
	    						byte[][] tmpB = new byte[1][];
	    						tmpB[0] = state.B;
	    						int[] tmpWritten = new int[1];
	    						tmpWritten[0] = state.Written;
	    						((TSBPGPReadEvent)state.keyring.FOnRead).invoke(state.keyring, null, tmpB, 1, tmpWritten, state.Last);
	    						state.B = tmpB[0];
	    						state.Written = tmpWritten[0];
	    						// A zero-byte read leaves B[0] from the previous call, so it is
	    						// cleared so that a stale '-' does not count.
	    						if (state.Written == 0) {
	                                state.B[0] = 0;
	                            }
	    						isDash = (state.B[0] & 0xff) == '-';
	    							
	    					} while (!TSBBoolean.or(isDash, state.Last));
	    					
	    					// A byte read on the last scan step is kept in FSpool, so the next
	    					// block starts from it. Example: after a block the bytes CR, LF and
	    					// '-' arrive; CR and LF are dropped and the '-' is spooled.
	    					if (state.Written > 0) {
	    						state.keyring.FSpool = (byte[]) system.fpc_setlength_dynarr_generic(state.keyring.FSpool, new byte[1], false, true);
	    						state.keyring.FSpool[0] = (byte)(state.B[0] & 0xff);
	    					}
	    					
	    				} while (!TSBBoolean.assign(state.Last));
					} else {
						// Binary path: the processor pulls from FOnRead itself in synchronous
						// mode. The final pending key is committed after process() returns.
						state.keyring.FProcessor.setOnRead(state.keyring.FOnRead);
						state.keyring.FLastPublic = null;
						state.keyring.FLastSecret = null;
						state.keyring.FProcessor.setAsyncMode(false);
						state.keyring.FProcessor.setOnPacket(new TSBPGPPacketEvent(state.keyring, "onPacket",
																	new Class[] {TObject.class, byte.class, Class.forName("[LObnoRix.PGP.TElPGPEntity;"), TSBBoolean.class }));
						state.keyring.FProcessor.process(null, null);
						
						if (state.keyring.FLastPublic != null) {
							state.keyring.addPublicKey(state.keyring.FLastPublic);
							
							Object[] tempObj = new Object[1];
			                tempObj[0] = state.keyring.FLastPublic; 
			                SBUtils.freeAndNil(tempObj);
			                state.keyring.FLastPublic = (TElPGPPublicKey)tempObj[0]; 
						}
						
						if (state.keyring.FLastSecret != null) {
							state.keyring.addSecretKey(state.keyring.FLastSecret);
							
							Object[] tempObj = new Object[1];
			                tempObj[0] = state.keyring.FLastSecret; 
			                SBUtils.freeAndNil(tempObj);
			                state.keyring.FLastSecret = (TElPGPSecretKey)tempObj[0]; 
						}
					}
	
	    		} finally {
	    			// The lock and the buffer B are released whichever path ran, even when parsing
	    			// threw.
	    			state.keyring.FSharedResource.done();
	    			byte[][] tmpB = new byte[1][]; 
	    			tmpB[0] = state.B;
	    			SBUtils.releaseArray(tmpB);
	    			state.B = tmpB[0]; 
	    		}
	    	}
    	} catch (Throwable e) {
    		throw rethrow(e);
    	}
    }
    
    // Reads up to the first binary packet tag or '-' and keeps that byte in the spool;
    // the data is armored when the byte is '-'.
    public static final boolean isKeyArmored(TElPGPKeyringLoadFrame state) {
    	int c; 
    	boolean result = false;
    	result = false;
    	// With no read handler, the result stays false and nothing is read.
    	if (((TSBPGPReadEvent)state.keyring.FOnRead).method.code != null) {
            state.keyring.FSpool = new byte[0];
    		TSBBoolean.assign(false).fpcDeepCopy(state.Last);
    		// B holds one byte because every read below asks for at most 1.
    		state.B = (byte[]) system.fpc_setlength_dynarr_generic(state.B, new byte[1], false, true);
    		do
    		{
    			byte[][] tmpB = new byte[1][];
    			tmpB[0] = state.B;
    			int[] tmpWritten = new int[1];
    			tmpWritten[0] = state.Written;
    			((TSBPGPReadEvent)state.keyring.FOnRead).invoke(state.keyring, null, tmpB, 1, tmpWritten, state.Last);
    			state.B = tmpB[0];
    			state.Written = tmpWritten[0];
                // This clears the stale byte after an empty read, as in the block scan of
                // internalLoad.
                if (state.Written == 0) {
                    state.B[0] = 0;
                }
                
    			c = (state.B[0] & 0xff);
    		} while (!TSBBoolean.or(((c & 0x80) == 0x80) || (c == '-'), state.Last));
    		// Nothing was read on the last call, so the spool stays empty and the input is treated
    		// as binary.
    		if (state.Written <= 0) {
                return result;
    		}
    		state.keyring.FSpool = (byte[]) system.fpc_setlength_dynarr_generic(state.keyring.FSpool, new byte[1], false, true);
    		state.keyring.FSpool[0] = (byte)(state.B[0] & 0xff);
    		result = (state.B[0] & 0xff) == '-';
    	}
    	
    	return result;
    }
    
    /**
     * Under the read lock, writes every entry of the combined public index to FOnWrite:
     * public-only keys first, then the public parts of secret keys. With Armor, keys write into
     * FMiddleSpool through onKeyWrite and the armoring stream encodes the bytes out to FOnWrite.
     * Without Armor, keys write to FOnWrite directly.
     */
    protected final void savePublic(boolean Armor) {
    	try {
	    	short oldFlags = 0;
	    	int i = 0;
	
	    	if (((TSBPGPWriteEvent)FOnWrite).method.code != null) {
	    		try {
	    			FSharedResource.waitToRead(); 
	                if (Armor) {
	    				((TElPGPArmoringStream)FArmoringStream).setOnRead(new TSBPGPReadEvent(this, "onStreamRead", 
																new Class[] {TObject.class, TObject.class, Class.forName("[[B"), int.class, Class.forName("[I"), TSBBoolean.class }));
	    				((TElPGPArmoringStream)FArmoringStream).setOnWrite(FOnWrite);
	                    // An empty FArmorBoundary selects the public-key default boundary.
	                    if ((FArmorBoundary != null ? FArmorBoundary.length() : 0) != 0) {
	                        ((TElPGPArmoringStream)FArmoringStream).setBoundary(FArmorBoundary);
	                    } else {
	                        ((TElPGPArmoringStream)FArmoringStream).setBoundary("PGP PUBLIC KEY BLOCK");
	                    }
	                    
	                    ((TElPGPArmoringStream)FArmoringStream).getHeaders().clear();
	                    // The stream's header list is cleared first so that nothing from an
	                    // earlier save remains. Custom headers then replace the default Version
	                    // line entirely.
	                    if (FArmorHeaders.getCount() != 0) {
	    					((TElPGPArmoringStream)FArmoringStream).getHeaders().assign(FArmorHeaders);
	                    } else {
	                        ((TElPGPArmoringStream)FArmoringStream).getHeaders().add("Version: ObnoRix 16");
	                    }
	                    // The buffer must be empty and unfinished when process() starts, otherwise
	                    // onStreamRead could signal the end too early.
	                    FStreamFinished = false;
	                    FMiddleSpool = new byte[0];
	                    ((TElPGPArmoringStream)FArmoringStream).process(null, null);
	                    for (i = 0; i <= (getPublicCount() - 1); ++i) {
	                    	new TSBPGPWriteEvent(this, "onKeyWrite",
	                    			new Class[] {TObject.class, TObject.class, Class.forName("[B"), int.class, int.class}).fpcDeepCopy(getPublicKeys(i).FOnWrite);
	
	                        // The original flags are kept so they can be restored after save(),
	                        // and only the 4 bit is forced to the ring's setting. Example: flags
	                        // of 0x05 with write trust off become 0x01 during the save and 0x05
	                        // again afterwards.
	                        oldFlags = (short)(getPublicKeys(i).FWriteFlags & 0xFF);
	                        if (!getWriteTrust()) {
	                            getPublicKeys(i).FWriteFlags = (byte)((oldFlags & ~4) & 0xFF);
	                        } else {
	                            getPublicKeys(i).FWriteFlags = (byte)((oldFlags | 4) & 0xFF);
	                        }
	
	                        getPublicKeys(i).save();
	                        getPublicKeys(i).FWriteFlags = (byte)oldFlags;
	    				}
	
	                    // Marking the end and then pumping at least once lets onStreamRead report
	                    // Last with an empty spool, so the armoring stream receives the end of its
	                    // input.
	                    FStreamFinished = true;
	                    do
	                    {
	                        ((TElPGPArmoringStream)FArmoringStream).dataAvailable();
	                    } while ((FMiddleSpool != null ? FMiddleSpool.length : 0) != 0);
	                } else {
	                    for (i = 0; i <= (getPublicCount() - 1); ++i) {
	    					// Plain output: each key writes straight to the ring's FOnWrite
	    					// handler.
	    					FOnWrite.fpcDeepCopy(getPublicKeys(i).FOnWrite);
	                        oldFlags = (short)(getPublicKeys(i).FWriteFlags & 0xFF);
	
	                        if (!getWriteTrust()) {
	                            getPublicKeys(i).FWriteFlags = (byte)((oldFlags & ~4) & 0xFF);
	                        } else {
	                            getPublicKeys(i).FWriteFlags = (byte)((oldFlags | 4) & 0xFF);
	                        }
	
	                        getPublicKeys(i).save();
	                        getPublicKeys(i).FWriteFlags = (byte)oldFlags;
	    				}
	    			}
	    		} finally {
	    			FSharedResource.done();
	    		}
	    	}
    	} catch (Throwable e) {
    		throw rethrow(e);
    	}
    }
    
    /**
     * Follows the same scheme as savePublic over the secret list, with a private-key default
     * boundary. Besides forcing the trust bit, it sets the 1 bit of each key's write flags while
     * FSaveSecretKeySignatures is false. Restoring oldFlags after save() undoes both changes.
     */
    protected final void saveSecret(boolean Armor) {
    	try {
	    	int i = 0; 
	    	short oldFlags = 0;
	
	    	if (((TSBPGPWriteEvent)FOnWrite).method.code != null) {
	    		try {
	    			FSharedResource.waitToRead(); 
	                if (Armor) {
	                    ((TElPGPArmoringStream)FArmoringStream).setOnRead(new TSBPGPReadEvent(this, "onStreamRead", 
																	new Class[] {TObject.class, TObject.class, Class.forName("[[B"), int.class, Class.forName("[I"), TSBBoolean.class }));
	                    ((TElPGPArmoringStream)FArmoringStream).setOnWrite(FOnWrite);
	                    
	                    // An empty FArmorBoundary selects the private-key default boundary.
	                    if ((FArmorBoundary != null ? FArmorBoundary.length() : 0) != 0) {
	                    	((TElPGPArmoringStream)FArmoringStream).setBoundary(FArmorBoundary);
	                    } else {
	                    	((TElPGPArmoringStream)FArmoringStream).setBoundary("PGP PRIVATE KEY BLOCK");
	                    }
	                    
	                    ((TElPGPArmoringStream)FArmoringStream).getHeaders().clear();
	                    if (FArmorHeaders.getCount() != 0) {
	                    	((TElPGPArmoringStream)FArmoringStream).getHeaders().assign(FArmorHeaders);
	                    } else {
	                    	((TElPGPArmoringStream)FArmoringStream).getHeaders().add("Version: ObnoRix 16");
	                    }
	                    
	                    FStreamFinished = false;
	                    FMiddleSpool = new byte[0];
	                    ((TElPGPArmoringStream)FArmoringStream).process(null, null);
	                    for (i = 0; i <= (FSecretList.getCount() - 1); ++i) {
	                        oldFlags = (short)(getSecretKeys(i).getWriteFlags() & 0xFF);
	                        if (!getWriteTrust()) {
	                            getSecretKeys(i).setWriteFlags((byte)((oldFlags & ~4) & 0xFF));
	                        } else {
	                            getSecretKeys(i).setWriteFlags((byte)((oldFlags | 4) & 0xFF));
	                        }
	
	                        if (!FSaveSecretKeySignatures) {
	                            // This bit change is the only effect FSaveSecretKeySignatures has
	                            // in this method.
	                            getSecretKeys(i).setWriteFlags((byte)((getSecretKeys(i).getWriteFlags() & 0xFF | 1) & 0xFF));
	                        }
	                        
	                        // The writer is set after the flags, the reverse of savePublic. Both
	                        // are in place before save() runs.
	                        new TSBPGPWriteEvent(this, "onKeyWrite",
	                        		new Class[] {TObject.class, TObject.class, Class.forName("[B"), int.class, int.class}).fpcDeepCopy(getSecretKeys(i).FOnWrite);
	                        
	                        getSecretKeys(i).save();
	                        getSecretKeys(i).setWriteFlags((byte)oldFlags);
	    				}
	
	                    FStreamFinished = true;
	                    do
	                    {
	                        ((TElPGPArmoringStream)FArmoringStream).dataAvailable();
	                    } while ((FMiddleSpool != null ? FMiddleSpool.length : 0) != 0);
	    				
	    			} else {
	                    for (i = 0; i <= (getSecretCount() - 1); ++i)
	                    {
	                        oldFlags = (short)(getSecretKeys(i).getWriteFlags() & 0xFF);
	                        if (!getWriteTrust()) {
	                            getSecretKeys(i).setWriteFlags((byte)((oldFlags & ~4) & 0xFF));
	                        } else {
	                            getSecretKeys(i).setWriteFlags((byte)((oldFlags | 4) & 0xFF));
	                        }
	
	                        if (!FSaveSecretKeySignatures) {
	                            getSecretKeys(i).setWriteFlags((byte)((getSecretKeys(i).getWriteFlags() & 0xFF | 1) & 0xFF));
	                        }
	
	                        FOnWrite.fpcDeepCopy(getSecretKeys(i).FOnWrite);
	                        getSecretKeys(i).save();
	                        getSecretKeys(i).setWriteFlags((byte)oldFlags);
	
	                    }
	                }
	    		} finally {
	    			FSharedResource.done();
	    		}
	    	}
    	} catch (Throwable e) {
    		throw rethrow(e);
    	}
    }
    
    /**
     * Counts the combined public index: public-only keys plus one public part per secret key.
     * Example: 2 public-only keys and 3 secret keys give 5.
     */
    public final int getPublicCount() {
        int result = 0;
        try {
        	FSharedResource.waitToRead();
            result = FPublicList.getCount() + FSecretList.getCount();
        } finally { 
        	FSharedResource.done(); 
        }
        return result;
    }
    
    public final int getSecretCount() {
    	int result = 0;
        try {
        	FSharedResource.waitToRead(); 
            result = FSecretList.getCount();
        } finally { 
        	FSharedResource.done(); 
        }
        return result;
    }
    
    /**
     * Write trust is the 4 bit of FWriteFlags. The constructor turns it on.
     */
    public final boolean getWriteTrust() {
    	boolean result = false;
    	result = (FWriteFlags & 4) != 0;
    	return result;
    }
    
    public final void setWriteTrust(boolean Value) {
        if (!Value) {
            FWriteFlags &= ~4;
        } else {
            FWriteFlags |= 4;
        }
    }
    
    /**
     * Maps a combined index. Below FPublicList's count it returns a public-only key; above that it
     * returns the public part of secret key number Index minus that count. Example: with 2
     * public-only and 3 secret keys, index 3 gives the public part of secret key 1. Negative or
     * too-large indexes give null.
     */
    public final TElPGPPublicKey getPublicKeys(int Index) {
    	TElPGPPublicKey result = null; 
    	result = null;

        try {
        	FSharedResource.waitToRead(); 
            if ((Index >= 0) && (FPublicList.getCount() > Index)) {
    			result = (TElPGPPublicKey)FPublicList.getItem(Index);
    		} else if (FPublicList.getCount() <= Index) {
                if ((FSecretList.getCount() + FPublicList.getCount()) > Index) {
    				result = ((TElPGPSecretKey)FSecretList.getItem(Index - FPublicList.getCount())).getPublicKey();
    			}
    		}
    	} finally {
        	FSharedResource.done(); 
        }
    	
    	return result;
    }
    
    /**
     * Returns null for any index outside the secret list.
     */
    public final TElPGPSecretKey getSecretKeys(int Index) {
    	TElPGPSecretKey result = null;
    	result = null;

        try {
        	FSharedResource.waitToRead(); 
            if ((Index >= 0) && (FSecretList.getCount() > Index)) {
                result = (TElPGPSecretKey)FSecretList.getItem(Index);
            }
    	} finally {
        	FSharedResource.done(); 
        }
    	
    	return result;
    }
    
    /**
     * Starts with empty lists, its own processor and streams, write trust on, secret-key
     * signatures off, and an empty boundary that save replaces with a default.
     */
    public TElPGPKeyring(TObject Owner) {
    	super(); 
    	FPublicList = new ArrayList();
    	FSecretList = new ArrayList();
    	FProcessor = new TElPGPStreamProcessor();
    	FSaveSecretKeySignatures = false;
    	FStream = new TElPGPDearmoringStream();
    	FArmoringStream = new TElPGPArmoringStream();
    	FSharedResource = new TElSharedResource();
    	FArmorBoundary = ""; 
    	FArmorHeaders = new TElStringList();
    	setWriteTrust(true);
    }
    
    public TElPGPKeyring() {
    	this(null);
    }
    
    /**
     * Frees every key in both lists and every helper object, then nulls the fields. References to
     * those keys obtained earlier must not be used afterwards.
     */
    @Override
	public void Destroy() {
    	int i = 0;
    	for (i = 0; i <= (FPublicList.getCount() - 1); ++i) {
    		((TElPGPPublicKey)FPublicList.getItem(i)).Free();
    	}
    	
    	for (i = 0; i <= (FSecretList.getCount() - 1); ++i) {
    		((TElPGPSecretKey)FSecretList.getItem(i)).Free();
    	}
    	
    	Object[] tempObj = new Object[1];
        tempObj[0] = FPublicList; 
        SBUtils.freeAndNil(tempObj);
        FPublicList = (ArrayList)tempObj[0];
    	
        tempObj = new Object[1];
        tempObj[0] = FSecretList; 
        SBUtils.freeAndNil(tempObj);
        FSecretList = (ArrayList)tempObj[0];
    	
        tempObj = new Object[1];
        tempObj[0] = FProcessor; 
        SBUtils.freeAndNil(tempObj);
        FProcessor = (TElPGPStreamProcessor)tempObj[0];

        tempObj = new Object[1];
        tempObj[0] = FStream; 
        SBUtils.freeAndNil(tempObj);
        FStream = (TObject)tempObj[0];

        tempObj = new Object[1];
        tempObj[0] = FArmoringStream; 
        SBUtils.freeAndNil(tempObj);
        FArmoringStream = (TObject)tempObj[0];

        tempObj = new Object[1];
        tempObj[0] = FArmorHeaders; 
        SBUtils.freeAndNil(tempObj);
        FArmorHeaders = (TElStringList)tempObj[0];

        tempObj = new Object[1];
        tempObj[0] = FSharedResource; 
        SBUtils.freeAndNil(tempObj);
        FSharedResource = (TElSharedResource)tempObj[0];

        FActiveStream = null;
        FLastPublic = null;
        FLastSecret = null;
        
        byte[][] tmpB = new byte[1][]; 
        tmpB[0] = FSpool;
        SBUtils.releaseArray(tmpB);
        FSpool = tmpB[0]; 
        
        tmpB = new byte[1][]; 
        tmpB[0] = FMiddleSpool;
        SBUtils.releaseArray(tmpB);
        FMiddleSpool = tmpB[0];
        
        String[] tmpS = new String[1]; 
        tmpS[0] = FArmorBoundary;
        SBUtils.releaseString(tmpS);
        FArmorBoundary = tmpS[0]; 
    	
    	super.Destroy();
    }
    
    /**
     * Converts the certificate into a temporary key, secret when the certificate has a private key
     * and public otherwise. It adds the key and frees the temporary object, because the add
     * methods store their own copy. Returns the index the add method reports.
     */
    public final int addX509Certificate(TElX509Certificate Certificate) {
    	int result = 0;
        TElPGPSecretKey SKey = null;
        TElPGPPublicKey PKey = null;

        FSharedResource.waitToWrite(); 
    	try {
            if (!Certificate.getPrivateKeyExists()) {
            	PKey = new TElPGPPublicKey();
                try {
                    PKey.assignFromX509(Certificate);
                    result = addPublicKey(PKey);
                } finally {
                	Object[] tempObj = new Object[1];
                    tempObj[0] = PKey; 
                    SBUtils.freeAndNil(tempObj);
                    PKey = (TElPGPPublicKey)tempObj[0];
                }
            } else {
                SKey = new TElPGPSecretKey();
    			try {
                    SKey.assignFromX509(Certificate);
                    result = addSecretKey(SKey);
                } finally {
                	Object[] tempObj = new Object[1];
                    tempObj[0] = SKey; 
                    SBUtils.freeAndNil(tempObj);
                    SKey = (TElPGPSecretKey)tempObj[0];
                }
            }
			
		} finally {
			FSharedResource.done();
		}
    	
    	return result;
    }
    
    /**
     * Matches Key against the whole combined public index, including the public parts of secret
     * keys. On a match, that key is updated from Key and its combined index is returned. Otherwise
     * a copy is appended to FPublicList; its list index is also its combined index, because
     * public-only keys come first. The caller keeps ownership of Key.
     */
    public final int addPublicKey(TElPGPPublicKey Key) {
    	int result = 0;
    	TElPGPPublicKey NewKey = null;
    	int i = 0; 

    	try {
    		FSharedResource.waitToWrite(); 
            for (i = 0; i <= (getPublicCount() - 1); ++i) {
    			if (Key.compare(getPublicKeys(i))) {
                    getPublicKeys(i).update(Key);
    				result = i;
    				return result;
    			}
    		}

    		NewKey = new TElPGPPublicKey();
    		Key.assignTo(NewKey);
    		result = FPublicList.add(NewKey);
    		NewKey = null;
    		
		} finally {
			FSharedResource.done();
		}
    	
    	return result;
    }
    
    /**
     * A matching secret key is updated in place and its index in FSecretList is returned. A new
     * key is stored as a copy, and then the first public-only key equal to its public part is
     * merged into that public part and removed from FPublicList.
     */
    public final int addSecretKey(TElPGPSecretKey Key) {
    	int result = 0;
    	TElPGPSecretKey NewKey = null;
    	int i = 0; 
    	int j = 0; 

    	try {
    		FSharedResource.waitToWrite(); 
    		for (i = 0; i <= (getSecretCount() - 1); ++i) {
    			if (Key.compare(getSecretKeys(i))) 
    			{
                    getSecretKeys(i).update(Key);
                    result = i;
                    NewKey = null;
                    return result;
    			}
    		}

            NewKey = new TElPGPSecretKey();
            Key.assignTo(NewKey);
    		result = FSecretList.add(NewKey);
    		for (j = 0; j <= (FPublicList.getCount() - 1); ++j) {
    			if (((TElPGPPublicKey)FPublicList.getItem(j)).compare(NewKey.getPublicKey())) {
                    NewKey.getPublicKey().update(((TElPGPPublicKey)FPublicList.getItem(j)));
                    // Only the first match is merged and removed. The break also ends the loop
                    // right after removeAt shifts the later entries.
                    FPublicList.removeAt(j);
                    break;
                }
    		}
    		
		} finally {
			NewKey = null;
			FSharedResource.done();
		}
    	
    	return result;
    }
    
    /**
     * Finds Key in the combined public index and removes by that index. Returns false when no key
     * matches.
     */
    public final boolean removePublicKey(TElPGPPublicKey Key, boolean RemoveSecretKeyIfExists) {
    	boolean result = false;
    	int i = 0; 

    	try {
    		FSharedResource.waitToWrite(); 
            result = false;
    		for (i = 0; i <= (getPublicCount() - 1); ++i) {
    			if (Key.compare(getPublicKeys(i))) {
                    result = removePublicKey(i , RemoveSecretKeyIfExists);
                    return result;
                }
    		}
    		
		} finally {
			FSharedResource.done();
		}
    	
    	return result;
    }
    
    /**
     * A public-only index frees that key and removes it. An index in the secret range returns true
     * whether or not anything is removed, because the secret key is dropped only when
     * RemoveSecretKeyIfExists is set. Negative or too-large indexes return false. Example: with 2
     * public-only keys, index 2 refers to secret key 0.
     */
    public final boolean removePublicKey(int Index, boolean RemoveSecretKeyIfExists) {
    	boolean result = false;
    	try {
    		FSharedResource.waitToWrite(); 
    		if ((Index >= 0) && (FPublicList.getCount() > Index)) {
                result = true;
                ((TElPGPPublicKey)FPublicList.getItem(Index)).Free();
                FPublicList.removeAt(Index);
            } else {
                if (FPublicList.getCount() <= Index) {
                    result = ((FPublicList.getCount() + FSecretList.getCount()) > Index);
                }

                if (result) {
                    if (RemoveSecretKeyIfExists) {
                        ((TElPGPSecretKey)FSecretList.getItem(Index - FPublicList.getCount())).Free();
                        FSecretList.removeAt(Index - FPublicList.getCount());
                    }
                }
            }
    		
		} finally {
			FSharedResource.done();
		}
    	
    	return result;
    }
    
    /**
     * Linear search with compare(); the first matching secret key is removed.
     */
    public final boolean removeSecretKey(TElPGPSecretKey Key) {
    	boolean result = false;
    	int i = 0; 

    	try {
    		FSharedResource.waitToWrite(); 
    		result = false;
    		for (i = 0; i <= (FSecretList.getCount() - 1); ++i) {
    			if (Key.compare(getSecretKeys(i))) {
    				result = removeSecretKey(i);
    				return result;
    			}
    		}
    		
		} finally {
			FSharedResource.done();
		}
    	 
    	return result;
    }
    
    /**
     * Frees the key and removes it. Returns false for an index outside the secret list.
     */
    public final boolean removeSecretKey(int Index) {
    	boolean result = false;
    	try {
    		FSharedResource.waitToWrite(); 
    		if ((Index >= 0) && (FSecretList.getCount() > Index)) {
    			result = true;
                ((TElPGPSecretKey)FSecretList.getItem(Index)).Free();
                FSecretList.removeAt(Index);
            }
    		
		} finally {
			FSharedResource.done();
		}
    	
    	return result;
    }
    
    /**
     * Every key is freed before both lists are emptied, so keys handed out earlier are no longer
     * usable.
     */
    public final void clear() {
    	int i = 0; 

    	try {
    		FSharedResource.waitToWrite(); 
    		for (i = 0; i <= (FPublicList.getCount() - 1); ++i) {
    			((TElPGPPublicKey)FPublicList.getItem(i)).Free();
    		}
    		((java.util.ArrayList)FPublicList).clear();
    		
    		for (i = 0; i <= (FSecretList.getCount() - 1); ++i) {
    			((TElPGPSecretKey)FSecretList.getItem(i)).Free();
    		}
    		((java.util.ArrayList)FSecretList).clear();
    		
		} finally {
			FSharedResource.done();
		}
    }
    
    /**
     * Stream entry point for loading, guarded by the same licence test.
     */
    public final void load(TElStream APublic, TElStream ASecret, boolean Clear) {
        SBUtils.checkLicenseKey();
        if (!SBUtils.swSPackageIncluded(2)) {
            throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
        }
        internalLoad(APublic, ASecret, Clear);
    }

    /**
     * The work of load behind the licence check.
     */
    final void internalLoad(TElStream APublic, TElStream ASecret, boolean Clear) {
    	// Under the write lock, optionally clears the ring, then runs the argument-less
    	// internalLoad once per stream with FOnRead temporarily switched to onSelfRead over
    	// FActiveStream. Both streams feed the same lists, and where a key lands depends on its
    	// packet tag, not on which stream carried it.
    	try {
	    	TSBPGPReadEvent OldRead = new TSBPGPReadEvent();
	
	        try {
	        	FSharedResource.waitToWrite();
	            if (Clear) {
	                clear();
	            }
	
	            // A stream already at its end is treated as null, so it is never read.
	            if ((APublic != null) && (APublic.getPosition() >= APublic.getLength())) {
	                APublic = null;
	            }
	
	            if ((ASecret != null) && (ASecret.getPosition() >= ASecret.getLength())) {
	                ASecret = null;
	            }
	
	            ((FpcBaseProcVarType)FOnRead).fpcDeepCopy(OldRead);
	            // The user's read handler was saved just above; the finally below puts it back,
	            // even when parsing throws.
	            setOnRead(new TSBPGPReadEvent(this, "onSelfRead",
	                         new Class[] {TObject.class, TObject.class, Class.forName("[[B"), int.class, Class.forName("[I"), TSBBoolean.class }));
	            try {
	                if (APublic != null) {
	                    FActiveStream = APublic;
	                    internalLoad();
	                }
	
	                if (ASecret != null) {
	                    FActiveStream = ASecret;
	                    internalLoad();
	                }
	            } finally {
	                OldRead.fpcDeepCopy(FOnRead);
	                FActiveStream = null;
	            }
	        } finally {
	        	FSharedResource.done();
	        }
    	} catch (Throwable e) {
    		throw rethrow(e);
    	}
    }
    
    /**
     * Stream entry point for saving, guarded by the same licence test as load.
     */
    public final void save(TElStream APublic, TElStream ASecret, boolean Armor) {
        SBUtils.checkLicenseKey();
        if (!SBUtils.swSPackageIncluded(2)) {
            throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
        }
        internalSave(APublic, ASecret, Armor);
    }

    /**
     * The work of save behind the licence check.
     */
    final void internalSave(TElStream APublic, TElStream ASecret, boolean Armor) {
    	// Mirrors the stream load: FOnWrite is switched to onSelfWrite, public-index keys go to
    	// APublic and secret keys to ASecret, and the old handler is restored afterwards. A null
    	// stream skips that half.
    	try {
	    	TSBPGPWriteEvent OldWrite = new TSBPGPWriteEvent();
	
	
	        try {
	        	FSharedResource.waitToRead();
	            // getOnWrite already returns a copy, which is copied once more into OldWrite.
	            getOnWrite().fpcDeepCopy(OldWrite);
	            setOnWrite(new TSBPGPWriteEvent(this, "onSelfWrite",
	                         new Class[] {TObject.class, TObject.class, Class.forName("[B"), int.class, int.class }));
	            try {
	                if (APublic != null) {
	                    FActiveStream = APublic;
	                    savePublic(Armor);
	                }
	                
	                if (ASecret != null) {
	                    FActiveStream = ASecret;
	                    saveSecret(Armor);
	                }
	            } finally {
	            	OldWrite.fpcDeepCopy(FOnWrite);
	                FActiveStream = null;
	            }
	        } finally {
	        	FSharedResource.done(); 
	        }
    	} catch (Throwable e) {
    		throw rethrow(e);
    	}
    }
    
    /**
     * Loads each file with a non-empty name through a read-only TElFileStream, public file first,
     * and frees each stream after its load. Clearing happens once, here; the per-file loads pass
     * false so the second file does not wipe out the first.
     */
    public final void load(String PublicKeysFile, String SecretKeysFile, boolean Clear){
    	TElFileStream F = null;

        try {
        	FSharedResource.waitToWrite();
            if (Clear) {
                clear();
            }
            
            if ((PublicKeysFile != null ? PublicKeysFile.length() : 0) > 0) {
            	F = new TElFileStream(PublicKeysFile, "r", false);
                try {
                    load(F, null, false);
                } finally {
                	Object[] tempObj = new Object[1];
                    tempObj[0] = F; 
                    SBUtils.freeAndNil(tempObj);
                    F = (TElFileStream)tempObj[0];
                }
            }
            
            if (!(SBStrUtils.stringIsEmpty(SecretKeysFile))) {
                F = new TElFileStream(SecretKeysFile, "r", false);
                try {
                    load(null, F, false);
                } finally {
                	Object[] tempObj = new Object[1];
                    tempObj[0] = F; 
                    SBUtils.freeAndNil(tempObj);
                    F = (TElFileStream)tempObj[0];
                }
            }
		} finally {
			FSharedResource.done();
		}
    	
    }
    
    /**
     * The public file is always opened; the secret file is opened only for a non-empty name, and a
     * null secret stream makes save write no secret keys. Streams are freed in the reverse order
     * of opening.
     */
    public final void save(String PublicKeysFile, String SecretKeysFile, boolean Armor) {
    	TElFileStream PubF = null;
        TElFileStream SecF = null;
    	try {
    		FSharedResource.waitToRead(); 
            PubF = new TElFileStream(PublicKeysFile, "rw", false);
    		try {
                if ((SecretKeysFile != null ? SecretKeysFile.length() : 0) != 0) {
    				SecF = new TElFileStream(SecretKeysFile, "rw", false);
                } else {
                    SecF = null;
                }
                
                try {
                    save(PubF, SecF, Armor);
                } finally {
                    if (SecF != null)
                    {
                    	Object[] tempObj = new Object[1];
                        tempObj[0] = SecF; 
                        SBUtils.freeAndNil(tempObj);
                        SecF = (TElFileStream)tempObj[0];
                    }
                }
    			
    		} finally {
    			Object[] tempObj = new Object[1];
                tempObj[0] = PubF; 
                SBUtils.freeAndNil(tempObj);
                PubF = (TElFileStream)tempObj[0];
    		}
    		
		} finally {
			FSharedResource.done();
		}
    	
    }
    
    /**
     * Wraps each InputStream in a TElMemoryStream and loads from those wrappers. Both wrappers are
     * freed in finally blocks.
     */
    public final void load(InputStream APublic, InputStream ASecret, boolean Clear) {
    	TElMemoryStream MSPub = null;
        TElMemoryStream MSSec = null;

        
        MSPub = new TElMemoryStream(APublic);
        try {
            MSSec = new TElMemoryStream(ASecret);
            try {
                load(MSPub, MSSec, Clear);
            } finally {
            	Object[] tempObj = new Object[1];
                tempObj[0] = MSSec; 
                SBUtils.freeAndNil(tempObj);
                MSSec = (TElMemoryStream)tempObj[0];
            }
        } finally {
        	Object[] tempObj = new Object[1];
            tempObj[0] = MSPub; 
            SBUtils.freeAndNil(tempObj);
            MSPub = (TElMemoryStream)tempObj[0];
        }

    }
    
    /**
     * Saves into two memory streams first and then copies each one to its OutputStream. A failure
     * during save therefore writes nothing to either output.
     */
    public final void save(OutputStream APublic, OutputStream ASecret, boolean Armor) {
    	try {
	    	TElMemoryStream MSPub = null;
	        TElMemoryStream MSSec = null;
	    	
	        MSPub = new TElMemoryStream();
	    	try {
	            MSSec = new TElMemoryStream();
	    		try {
	    			save(MSPub, MSSec, Armor);
	                // The byte count written is the memory stream's getSize(), not the length of
	                // the array getBuffer returns.
	                APublic.write(SBUtils.byteArrayToJByteArray(MSPub.getBuffer()), 0, (int)((TElStream)MSPub).getSize());
	    			ASecret.write(SBUtils.byteArrayToJByteArray(MSSec.getBuffer()), 0, (int)((TElStream)MSSec).getSize());
	    		} finally {
	    			Object[] tempObj = new Object[1];
	                tempObj[0] = MSSec; 
	                SBUtils.freeAndNil(tempObj);
	                MSSec = (TElMemoryStream)tempObj[0];
	    		}
	    	} finally {
	    		Object[] tempObj = new Object[1];
	            tempObj[0] = MSPub; 
	            SBUtils.freeAndNil(tempObj);
	            MSPub = (TElMemoryStream)tempObj[0];
	    	}
    	} catch (Throwable e) {
    		throw rethrow(e);
    	}
    }
    
    /**
     * Adds copies of this ring's keys to Dest, secret keys first and then public-only keys, and
     * Dest's add methods merge duplicates. Only this ring's read lock is held, while Dest takes
     * its own write lock for each add.
     */
    public final void exportTo(TElPGPKeyring Dest) {
    	int i = 0; 

    	try {
    		FSharedResource.waitToRead(); 
    		for (i = 0; i <= (FSecretList.getCount() - 1); ++i) {
    			Dest.addSecretKey(getSecretKeys(i));
    		}
    		
    		for (i = 0; i <= (FPublicList.getCount() - 1); ++i) {
    			Dest.addPublicKey(getPublicKeys(i));
    		}
    		
		} finally {
			FSharedResource.done();
		}
    }
    
    /**
     * Normalises the binary ID with keyID2Array, so both sides of the comparison in
     * internalFindPublicKeyByID take the same form.
     */
    public final TElFindPublicKeyByIDResult findPublicKeyByID(byte[] KeyID, int StartIndex) {
    	TElFindPublicKeyByIDResult result = null;
    	byte[] ID = new byte[0];
    	
    	
		ID = SBPGPUtils.keyID2Array(KeyID);
		result = internalFindPublicKeyByID(ID, StartIndex);
		byte[][]tempA = new byte[1][];
		tempA[0] = ID; 
		SBUtils.releaseArray(tempA);
		ID = tempA[0]; 
    	
    	return result;
    }
    
    /**
     * Normalises the binary ID with keyID2Array, as the public-key lookup does, before searching
     * the secret list.
     */
    public final TElFindSecretKeyByIDResult findSecretKeyByID(byte[] KeyID, int StartIndex) {
    	TElFindSecretKeyByIDResult result = null;
        byte[] ID = new byte[0];
        
		ID = SBPGPUtils.keyID2Array(KeyID);
		result = internalFindSecretKeyByID(ID, StartIndex);
		byte[][]tempA = new byte[1][];
		tempA[0] = ID; 
		SBUtils.releaseArray(tempA);
		ID = tempA[0]; 
        
    	return result;
    }
    
    /**
     * Text IDs: a leading 0x is cut with stringSubstring at position 3, and the rest is
     * hex-decoded. The bytes go to the search without passing through keyID2Array.
     */
    public final TElFindPublicKeyByIDResult findPublicKeyByID(String KeyID, int StartIndex) {
    	TElFindPublicKeyByIDResult result = null;
    	byte[] ID = new byte[0];
    	String s = "";
    	
    	if (!SBStrUtils.stringStartsWith(KeyID, "0x"))  {
            s = KeyID;
        } else {
            s = SBStrUtils.stringSubstring(KeyID, 3);
        }

    	ID = SBEncoding.base16DecodeString(s);
    	result = internalFindPublicKeyByID(ID, StartIndex);
    	byte[][]tempA = new byte[1][];
		tempA[0] = ID; 
		SBUtils.releaseArray(tempA);
		ID = tempA[0]; 
    	
		String[] tempS = new String[1]; 
		tempS[0] = s;
		SBUtils.releaseString(tempS);
        s = tempS[0]; 
        
    	return result;
    }
    
    /**
     * Handles the 0x prefix and hex decoding as the public-key text lookup does, then searches
     * secret keys and their subkeys.
     */
    public final TElFindSecretKeyByIDResult findSecretKeyByID(String KeyID, int StartIndex) {
    	TElFindSecretKeyByIDResult result = null;
    	byte[] ID = new byte[0];
    	String s = "";

        if (!SBStrUtils.stringStartsWith(KeyID, "0x")) {
            s = KeyID;
        } else {
            s = SBStrUtils.stringSubstring(KeyID, 3);
        }
    	
        ID = SBEncoding.base16DecodeString(s);
    	result = internalFindSecretKeyByID(ID, StartIndex);
    	byte[][]tempA = new byte[1][];
		tempA[0] = ID; 
		SBUtils.releaseArray(tempA);
		ID = tempA[0]; 
    
		String[] tempS = new String[1]; 
		tempS[0] = s;
		SBUtils.releaseString(tempS);
        s = tempS[0]; 
        
    	return result;
    }
    
    /**
     * Scans each key of the combined public index and then its subkeys, comparing normalised
     * 8-byte IDs. Total counts every match, and Key is the match at zero-based position
     * StartIndex, or null when there are fewer matches. Example: StartIndex 1 with matches on key
     * 0 and on a subkey of key 2 skips the first match, returns the subkey, and sets Total to 2.
     */
    public final TElFindPublicKeyByIDResult internalFindPublicKeyByID(byte[] KeyID, int StartIndex) {
    	TElFindPublicKeyByIDResult result = new TElFindPublicKeyByIDResult(); 
    	byte[] Tmp = new byte[8];
    	int i = 0;
    	int j = 0;
    	byte[] TmpArr = new byte[0];
    	TmpArr = SBUtils.emptyArray();
    	try {
    		FSharedResource.waitToRead(); 
    		result.Total = 0;
    		result.Key = null;
    		for (i = 0; i <= (getPublicCount() - 1); ++i) {
                // Tmp is overwritten in place for each key, and keyID2Array then builds the
                // comparable form.
                system.fpc_copy_shallow_array(((TElPGPCustomPublicKey)getPublicKeys(i)).keyID(), Tmp, -1, -1);
                TmpArr = SBPGPUtils.keyID2Array(Tmp);
    			if (SBPGPUtils.compareKeyIDArrays(TmpArr, KeyID)) {
    				result.Total = result.Total + 1;
                    // Once Key is set, later matches only add to Total; StartIndex keeps falling
                    // without effect.
                    if ((StartIndex == 0) && (result.Key == null)) {
                        result.Key = getPublicKeys(i);
                    } else {
                        StartIndex--;
                    }
                }
    			
    			for (j = 0; j <= (getPublicKeys(i).getSubkeyCount() - 1); ++j) {
                    system.fpc_copy_shallow_array(((TElPGPCustomPublicKey)getPublicKeys(i).getSubkey(j)).keyID(), Tmp, -1, -1);
                    TmpArr = SBPGPUtils.keyID2Array(Tmp);
    				if (SBPGPUtils.compareKeyIDArrays(TmpArr, KeyID)) {
    					result.Total = result.Total + 1;
                        if ((StartIndex == 0) && (result.Key == null)) {
                            result.Key = getPublicKeys(i).getSubkey(j);
                        } else {
                            StartIndex--;
                        }
                    }
    					
    			}
    		}
		} finally {
			FSharedResource.done();
		}
    	
    	return result;
    }
    
    /**
     * Runs the same scan over the secret list and its subkeys. Total counts every match, and there
     * is no already-set test here, so each match met after StartIndex reaches 0 replaces Key.
     * Example: StartIndex 0 with two matches returns the second.
     */
    public final TElFindSecretKeyByIDResult internalFindSecretKeyByID(byte[] KeyID, int StartIndex) {
    	TElFindSecretKeyByIDResult result = new TElFindSecretKeyByIDResult(); 
    	byte[] Tmp = new byte[8];
    	int i = 0;
    	int j = 0;
    	byte[] TmpArr = new byte[0];
    	TmpArr = SBUtils.emptyArray();
    	try {
    		FSharedResource.waitToRead(); 
    		result.Total = 0;
    		result.Key = null;
    		for (i = 0; i <= (FSecretList.getCount() - 1); ++i) {
                system.fpc_copy_shallow_array(((TElPGPCustomSecretKey)getSecretKeys(i)).keyID(), Tmp, -1, -1);
                TmpArr = SBPGPUtils.keyID2Array(Tmp);
    			if (SBPGPUtils.compareKeyIDArrays(TmpArr, KeyID)) {
    				result.Total = result.Total + 1;
                    if (StartIndex == 0) {
                        result.Key = getSecretKeys(i);
                    } else {
                        StartIndex--;
                    }
                        
                }
    			for (j = 0; j <= (getSecretKeys(i).getSubkeyCount() - 1); ++j) {
                    system.fpc_copy_shallow_array(((TElPGPCustomSecretKey)getSecretKeys(i).getSubkey(j)).keyID(), Tmp, -1, -1); 
                    TmpArr = SBPGPUtils.keyID2Array(Tmp);
    				if (SBPGPUtils.compareKeyIDArrays(TmpArr, KeyID)) {
    					result.Total = result.Total + 1; 
                        if (StartIndex == 0) {
                            result.Key = getSecretKeys(i).getSubkey(j);
                        } else {
                            StartIndex--;
                        }
                    }
    			}
    		}
            
		} finally {
			FSharedResource.done();
		}
    	
    	return result;
    }
    
    /**
     * Returns the first key or subkey whose fingerprint matches, checking each primary key before
     * its subkeys, in combined index order; null when none matches. It takes no lock itself, only
     * the per-call locks of the accessors.
     */
    public final TElPGPCustomPublicKey findPublicKeyByFP(byte[] FP) {
    	TElPGPCustomPublicKey result = null;
    	int i = 0;
    	int j = 0;

    	result = null;
    	
    	
    	for (i = 0; i <= (getPublicCount() - 1); ++i) {
            if (SBPGPUtils.compareKeyFP(FP, getPublicKeys(i).keyFP())) {
                result = getPublicKeys(i);
                return result;
            }

    		for (j = 0; j <= (getPublicKeys(i).getSubkeyCount() - 1); ++j) {
                if (SBPGPUtils.compareKeyFP(FP, ((TElPGPCustomPublicKey)getPublicKeys(i).getSubkey(j)).keyFP())) {
    				result = ((TElPGPCustomPublicKey)getPublicKeys(i).getSubkey(j));
                    return result;
                }
				
    		}
    	}
    	
    	return result;
    }
    
    /**
     * Same search over secret keys and their subkeys, likewise relying only on the accessors' own
     * locks.
     */
    public final TElPGPCustomSecretKey findSecretKeyByFP(byte[] FP) {
    	TElPGPCustomSecretKey result = null;
    	int i = 0;
    	int j = 0;
    	
    	
    	result = null;
    	for (i = 0; i <= (getSecretCount() - 1); ++i) {
            if (SBPGPUtils.compareKeyFP(FP, getSecretKeys(i).keyFP())) {
                result = getSecretKeys(i);
                return result;
            }

    		for (j = 0; j <= (getSecretKeys(i).getSubkeyCount() - 1); ++j) {
                if (SBPGPUtils.compareKeyFP(FP, ((TElPGPCustomSecretKey)getSecretKeys(i).getSubkey(j)).keyFP())) {
    				result = ((TElPGPCustomSecretKey)getSecretKeys(i).getSubkey(j));
                    return result;
                }
    		}
    	}
    	
    	return result;
    }
    
    /**
     * Returns the combined index of the first key at or after StartIndex that has any user ID
     * accepted by userIDCorrespondsToEmail, or -1. Passing the previous result plus one continues
     * the search.
     */
    public final int findPublicKeyByEmailAddress(String Address, int StartIndex) {
    	int result = 0;
    	int i = 0;
    	int j = 0;
    	try {
    		FSharedResource.waitToRead(); 
    		result = -1;
    		for (i = StartIndex; i <= (getPublicCount() - 1); ++i) {
    			for (j = 0; j <= (getPublicKeys(i).getUserIDCount() - 1); ++j) {
    				if (SBPGPUtils.userIDCorrespondsToEmail(getPublicKeys(i).getUserID(j).getName(), Address)) {
                        result = i;
                        return result;
                    }
    			}
    		}
		} finally {
			FSharedResource.done();
		}
    	
    	return result;
    }
    
    /**
     * Same as the public search, but over the secret list using each secret key's public-part user
     * IDs. The index returned is a secret-list index.
     */
    public final int findSecretKeyByEmailAddress(String Address, int StartIndex) {
    	int result = 0;
    	int i = 0;
    	int j = 0;
    	
    	try {
    		FSharedResource.waitToRead(); 
    		result = -1;
    		for (i = StartIndex; i <= (getSecretCount() - 1); ++i) {
    			for (j = 0; j <= (getSecretKeys(i).getPublicKey().getUserIDCount() - 1); ++j) {
    				if (SBPGPUtils.userIDCorrespondsToEmail(getSecretKeys(i).getPublicKey().getUserID(j).getName(), Address)) {
    					result = i;
                        return result;
                    }
    			}
    		}
    		
		} finally {
			FSharedResource.done();
		}
    	
    	return result;
    }
    
    /**
     * Shorthand that leaves subkeys out of user-ID matches.
     */
    public final void listKeys(boolean PublicOnly, String Template, ArrayList ListOfKeys) {
    	listKeys(PublicOnly, Template, false, ListOfKeys);
    }
    
    /**
     * Fills ListOfKeys with keys matching one template, which stringSplitPV splits into a name and
     * a value. A name of userid, fp, fingerprint or keyid picks one check, no name runs all three,
     * and an unknown name matches nothing. PublicOnly picks the list: true means the combined
     * public index, false means the secret list only.
     */
    public final void listKeys(boolean PublicOnly, String Template, 
    							boolean IncludeSubkeysMatchingUserIDTemplateInResult, ArrayList ListOfKeys) {
    	TElPGPKeyListFrame userStat = new TElPGPKeyListFrame();  
    	String Name = "";
    	userStat.spareValue = "";
    	userStat.spareKeyOnly = false;
    	
    	userStat.IncludeSubkeysMatchingUserIDTemplateInResult = IncludeSubkeysMatchingUserIDTemplateInResult;
    	userStat.keyring = this;  
    	
		userStat.PublicOnly = PublicOnly;
    	userStat.ListOfKeys = ListOfKeys;
    	((java.util.ArrayList)userStat.ListOfKeys).clear();
    	String[] nameRef = new String[] { "" };
    	String[] valueRef = new String[] { "" };
    	boolean isSplit = SBStrUtils.stringSplitPV(Template, nameRef, valueRef);
    	Name = nameRef[0];
    	userStat.Value = valueRef[0];
    	// An unsplit template is matched whole. A split template with an empty value returns with
    	// ListOfKeys already cleared.
    	if (!isSplit) {
            userStat.Value = Template;
        } else {
            if (SBStrUtils.stringIsEmpty(userStat.Value)) {
                return;
            }
        }

    	// a "0x" prefix restricts the search to key IDs
        if (((userStat.Value != null ? userStat.Value.length() : 0) <= 8) || (userStat.Value.charAt(0) != '0') || (system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(system.fpc_uchar_to_unicodestr(userStat.Value.charAt(1))) , "x") != 0)) {
            userStat.KeyOnly = false;
        } else {
            // Values of 8 characters or fewer never take this branch. Example: 0x followed by 8
            // hex digits is 10 characters and lands here, and KeyOnly then makes checkUserID and
            // checkFingerprint return at once.
            userStat.Value = SBStrUtils.stringSubstring(userStat.Value, 3);
            userStat.KeyOnly = true;
        }

    	// The lock is taken only after parsing, since only the checks touch the lists.
    	FSharedResource.waitToRead(); 
    	try {
            if (!SBStrUtils.stringIsEmpty(Name)) {
    			if (system.fpc_unicodestr_compare_equal(Name , "userid") == 0) {
                    checkUserID(userStat);
                } else if ((system.fpc_unicodestr_compare_equal(Name, "fp") == 0) ||
                        (system.fpc_unicodestr_compare_equal(Name, "fingerprint") == 0)) {
                    checkFingerprint(userStat);
                } else if (system.fpc_unicodestr_compare_equal(Name, "keyid") == 0) {
                    checkKeyID(userStat);
                }
    		} else {
                // With no name, the value is tried as key ID, fingerprint and user ID in turn.
                // addKey keeps a key found by more than one check from appearing twice.
                checkKeyID(userStat);
                checkFingerprint(userStat);
                checkUserID(userStat);
            }
    		
		} finally {
			String sTmp[] = new String[1]; 
			sTmp[0] = Name; 
			SBUtils.releaseString(sTmp);
			Name = sTmp[0];
			sTmp[0] = userStat.Value; 
			SBUtils.releaseString(sTmp);
			userStat.Value = sTmp[0];
    		
			FSharedResource.done();
			
		}
    	
    }
    
    /**
     * Case-insensitive equality, so hex IDs and fingerprints match in either case.
     */
    public static final boolean sameText(TElPGPKeyListFrame state, String S1, String S2) {
    	boolean result = false;
    	result = (S1.compareToIgnoreCase(S2) ==  0);
    	return result;
    }
    
    /**
     * Appends Obj only when indexOf does not already find it.
     */
    public static final void addKey(TElPGPKeyListFrame state, TObject Obj) {
    	if (((java.util.ArrayList)state.ListOfKeys).indexOf(Obj) < 0) {
    		state.ListOfKeys.add(Obj);
        }
    }
    
    /**
     * Adds each key that has at least one user ID accepted by userIDCorrespondsToEmail, plus all
     * of its subkeys when requested. Does nothing when KeyOnly is set.
     */
    public static final void checkUserID(TElPGPKeyListFrame state) {
    	int i = 0; 
        int j = 0;
        
    	if (!state.KeyOnly) {
            if (!state.PublicOnly) {
    			for (i = 0; i <= (state.keyring.getSecretCount() - 1); ++i) {
                    for (j = 0; j <= (state.keyring.getSecretKeys(i).getPublicKey().getUserIDCount() - 1); ++j) {
                        if (SBPGPUtils.userIDCorrespondsToEmail(state.keyring.getSecretKeys(i).getPublicKey().getUserID(j).getName(), state.Value)) {
    						addKey(state, state.keyring.getSecretKeys(i));
    						if (state.IncludeSubkeysMatchingUserIDTemplateInResult) {
                                // j is reused for the subkeys. The break right after leaves the
                                // user-ID loop, so the overwritten counter is not read again.
                                for (j = 0; j <= (state.keyring.getSecretKeys(i).getSubkeyCount() - 1); ++j) {
    								addKey(state, state.keyring.getSecretKeys(i).getSubkey(j));
    							}
    						}
    						
    						break;
    					}
    				}
    			}
            } else {
    			for (i = 0; i <= (state.keyring.getPublicCount() - 1); ++i) {
                    for (j = 0; j <= (state.keyring.getPublicKeys(i).getUserIDCount() - 1); ++j) {
                        if (SBPGPUtils.userIDCorrespondsToEmail(state.keyring.getPublicKeys(i).getUserID(j).getName(), state.Value)) {
    						addKey(state, state.keyring.getPublicKeys(i));
    						if (state.IncludeSubkeysMatchingUserIDTemplateInResult) {
                                for (j = 0; j <= (state.keyring.getPublicKeys(i).getSubkeyCount() - 1); ++j) {
    								addKey(state, state.keyring.getPublicKeys(i).getSubkey(j));
    							}
    						}
    						
    						break;
    					}
    				}
    			}
    		}
		}
    }
    
    /**
     * Compares the value with keyFP2Str of every key and subkey as whole strings, so the value
     * must be written the way keyFP2Str formats it; case does not matter. Does nothing when
     * KeyOnly is set.
     */
    public static final void checkFingerprint(TElPGPKeyListFrame state) {
    	int i = 0; 
        int j = 0;
    	if (!state.KeyOnly) {
    		if (!state.PublicOnly) {
    			for (i = 0; i <= (state.keyring.getSecretCount() - 1); ++i) {
    				if (sameText(state, state.Value, SBPGPUtils.keyFP2Str(((TElPGPCustomSecretKey)state.keyring.getSecretKeys(i)).keyFP()))) {
    					addKey(state, state.keyring.getSecretKeys(i));
    				}
    				
    				for (j = 0; j <= (state.keyring.getSecretKeys(i).getSubkeyCount() - 1); ++j) {
    					if (sameText(state, state.Value, SBPGPUtils.keyFP2Str(((TElPGPCustomSecretKey)state.keyring.getSecretKeys(i).getSubkey(j)).keyFP()))) {
    						addKey(state, state.keyring.getSecretKeys(i).getSubkey(j));
    					}
    				}
    			}
    		} else {
    			for (i = 0; i <= (state.keyring.getPublicCount() - 1); ++i) {
    				if (sameText(state, state.Value, SBPGPUtils.keyFP2Str(((TElPGPCustomPublicKey)state.keyring.getPublicKeys(i)).keyFP()))) {
    					addKey(state, state.keyring.getPublicKeys(i));
    				}
    				
    				for (j = 0; j <= (state.keyring.getPublicKeys(i).getSubkeyCount() - 1); ++j) {
    					if (sameText(state, state.Value, SBPGPUtils.keyFP2Str(((TElPGPCustomPublicKey)state.keyring.getPublicKeys(i).getSubkey(j)).keyFP()))) {
    						addKey(state, state.keyring.getPublicKeys(i).getSubkey(j));
    					}
    				}
    			}
    		}
    	}
    }
    
    /**
     * Tries only values of exactly 8 or 16 characters: 8 compares against the short key ID text
     * (Is4 true) and 16 against the long one. It still runs when KeyOnly is set, so it is the only
     * check that can match a 0x-prefixed value.
     */
    public static final void checkKeyID(TElPGPKeyListFrame state) {
    	byte[] TempKeyID = new byte[8];
    	TElPGPKeyIDCheckFrame keyStat = new TElPGPKeyIDCheckFrame(); 
    	keyStat.spareIs4 = false;
    	int i = 0;
    	int j = 0;
    	
    	keyStat.listState = state;
    	int valueLength = (keyStat.listState.Value != null ? keyStat.listState.Value.length() : 0);
    	if ((valueLength != 8) &&
    		(valueLength != 16)) {
            return;
        }

        keyStat.Is4 = valueLength == 8;
    	
    	if (!keyStat.listState.PublicOnly) {
    		for (i = 0; i <= (keyStat.listState.keyring.getSecretCount() - 1); ++i) {
                // TempKeyID is overwritten in place for each key and subkey.
                system.fpc_copy_shallow_array(((TElPGPCustomSecretKey)keyStat.listState.keyring.getSecretKeys(i)).keyID(), TempKeyID, -1, -1);
                if (isSameKey(keyStat, TempKeyID)) {
    				addKey(keyStat.listState, keyStat.listState.keyring.getSecretKeys(i));
    			}
    			
    			for (j = 0; j <= (keyStat.listState.keyring.getSecretKeys(i).getSubkeyCount() - 1); ++j) {
                    system.fpc_copy_shallow_array(((TElPGPCustomSecretKey)keyStat.listState.keyring.getSecretKeys(i).getSubkey(j)).keyID(), TempKeyID, -1, -1);
                    if (isSameKey(keyStat, TempKeyID)) {
    					addKey(keyStat.listState, keyStat.listState.keyring.getSecretKeys(i).getSubkey(j));
    				}
    				
    			}
    		}
    	} else {
    		for (i = 0; i <= (keyStat.listState.keyring.getPublicCount() - 1); ++i) {
                system.fpc_copy_shallow_array(((TElPGPCustomPublicKey)keyStat.listState.keyring.getPublicKeys(i)).keyID(), TempKeyID, -1, -1);
                if (isSameKey(keyStat, TempKeyID)) {
    				addKey(keyStat.listState, keyStat.listState.keyring.getPublicKeys(i));
    			}
    			
    			for (j = 0; j <= (keyStat.listState.keyring.getPublicKeys(i).getSubkeyCount() - 1); ++j) {
                    system.fpc_copy_shallow_array(((TElPGPCustomPublicKey)keyStat.listState.keyring.getPublicKeys(i).getSubkey(j)).keyID(), TempKeyID, -1, -1);
                    if (isSameKey(keyStat, TempKeyID)) {
    					addKey(keyStat.listState, keyStat.listState.keyring.getPublicKeys(i).getSubkey(j));
    				}
    				
    			}
    		}
    	}
    }
    
    /**
     * Renders Key with keyID2Str in the width chosen by Is4 and compares it with the value,
     * ignoring case.
     */
    public static final boolean isSameKey(TElPGPKeyIDCheckFrame keyIdState, byte[] Key) {
    	boolean result = false; 
    	result = sameText(keyIdState.listState, keyIdState.listState.Value, SBPGPUtils.keyID2Str(Key, keyIdState.Is4));
    	return result;
    }
    
    /**
     * Shorthand for the multi-template form without subkeys in user-ID matches.
     */
    public final void listKeys(boolean PublicOnly, String[] Templates, boolean IsAndCondition, ArrayList ListOfKeys) {
    	listKeys(PublicOnly, Templates, IsAndCondition, false, ListOfKeys);
    }
    
    /**
     * Combines several templates. The first template's results seed ListOfKeys, and later ones are
     * merged as a union without duplicates or, with IsAndCondition, as an intersection. Lst is
     * refilled by each single-template call, which clears it first. A null or empty array leaves
     * ListOfKeys empty.
     */
    public final void listKeys(boolean PublicOnly, String[] Templates, 
    			boolean IsAndCondition, boolean IncludeSubkeysMatchingUserIDTemplateInResult, ArrayList ListOfKeys)
    {
    	int i, j; 

        ArrayList Lst = null;
    	((java.util.ArrayList)ListOfKeys).clear();
        
    	Lst = new ArrayList();
    	try {

    		for (i = 0; i <= ((Templates != null ? Templates.length : 0) - 1); ++i) {
    			listKeys(PublicOnly, Templates[i], 
    					IncludeSubkeysMatchingUserIDTemplateInResult, Lst);
    			if (i != 0) {
    				if (!IsAndCondition) {
                        for (j = 0; j <= (Lst.getCount() - 1); ++j) {
    						if (((java.util.ArrayList)ListOfKeys).indexOf(Lst.getItem(j)) < 0) {
    							ListOfKeys.add(Lst.getItem(j));
    						}
    					}
    

    				} else {
    					// Walks backwards so that removeAt does not shift entries still waiting to
    					// be checked.
    					for (j = ListOfKeys.getCount() - 1; j >= 0; --j) {
    						if (((java.util.ArrayList)Lst).indexOf(ListOfKeys.getItem(j)) < 0) {
                                ListOfKeys.removeAt(j);
    						}
    					}
    				}
    			} else {
    				for (j = 0; j <= (Lst.getCount() - 1); ++j) {
    					ListOfKeys.add(Lst.getItem(j));
    				}
    			}

    			// An empty intersection can only stay empty, so the remaining templates are
    			// skipped; the finally still frees Lst.
    			if (((IsAndCondition) && (ListOfKeys.getCount() == 0))) {
                    return;
                }
    		}
    	} finally {
    		Object[] tempObj = new Object[1];
            tempObj[0] = Lst; 
            SBUtils.freeAndNil(tempObj);
            Lst = (ArrayList)tempObj[0];
    	}
    }

    /**
     * Prepares every entry of the combined public index, including the public parts of secret
     * keys.
     */
    public final void prepareForEncryption(boolean MultiUse) {
    	int i = 0;
        FSharedResource.waitToRead();
		try {
            for (i = 0; i <= (getPublicCount() - 1); ++i) {
                getPublicKeys(i).prepareForEncryption(MultiUse);
            }
		} finally {
			FSharedResource.done();
		}
    }
    
    /**
     * Prepares every secret key for signing under one read lock.
     */
    public final void prepareForSigning(boolean MultiUse) {
    	int i = 0; 

		FSharedResource.waitToRead(); 
		try {
			for (i = 0; i <= (getSecretCount() - 1); ++i) {
				getSecretKeys(i).prepareForSigning(MultiUse);
			}
		} finally {
			FSharedResource.done();
		}
    }
    
    /**
     * Cancels preparation on the secret keys first and then on every entry of the combined public
     * index.
     */
    public final void cancelPreparation() {
    	int i = 0; 

		FSharedResource.waitToRead(); 
		try {
			for (i = 0; i <= (getSecretCount() - 1); ++i) {
				getSecretKeys(i).cancelPreparation();
			}
			
			for (i = 0; i <= (getPublicCount() - 1); ++i) {
				getPublicKeys(i).cancelPreparation();
			}
			
		} finally {
			FSharedResource.done();
		}
    }
    
    /**
     * True only if every key reports its async operation finished; an empty ring gives true.
     * Because && short-circuits, keys after the first unfinished one are not asked.
     */
    public final boolean asyncOperationFinished() {
    	boolean result = false; 
    	int i = 0; 

		result = true;
        FSharedResource.waitToRead();
        try {
    		for (i = 0; i <= (getSecretCount() - 1); ++i) {
                result = (result) && getSecretKeys(i).asyncOperationFinished();
    		}
    		
    		for (i = 0; i <= (getPublicCount() - 1); ++i) {
                result = (result) && getPublicKeys(i).asyncOperationFinished();
    		}
    		
		} finally {
			FSharedResource.done();
		}
		
    	return result;
    }
    
    public String getArmorBoundary() {
    	String result = "";
    	result = FArmorBoundary;
		return result;
	}
    
    /**
     * An empty or null value makes both save methods fall back to their default boundary.
     */
    public void setArmorBoundary(String value) {
		FArmorBoundary = value;
	}
    
    /**
     * Returns the live header list, not a copy, so edits to it change the headers used by the next
     * armored save.
     */
    public TElStringList getArmorHeaders() {
    	TElStringList result = null;
    	result = FArmorHeaders;
		return result;
	}
    
    public boolean getSaveSecretKeySignatures() {
    	boolean result = false;
    	result = FSaveSecretKeySignatures;
		return result;
	}
    
    /**
     * Only saveSecret reads this flag.
     */
    public void setSaveSecretKeySignatures(boolean value) {
		FSaveSecretKeySignatures = value;
	}

	public static void fpc_init_typed_consts_helper() {
        
    }

	// rethrows checked exceptions without declaring them
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// At each throw rethrow(e) call site, T is inferred as RuntimeException, so this cast is
		// unchecked and the original Throwable, checked or not, is thrown unchanged. The declared
		// return type only satisfies Java's flow rules at the call site.
		throw (T) thrown;
	}

}
