/*
 * Builds PGP output from a source stream into a destination stream: encrypted, signed, encrypted
 * and signed, clear-text signed, or detached signatures. Each public operation sets a bit mask and
 * an input byte budget. createStreamSequence turns the mask into a chain of PGP stream objects
 * linked with setPassTo, and processStreamSequence runs that chain. The chain's head pulls input
 * through streamRead and the read cache, its tail pushes output through streamWrite and the write
 * cache, and streamFinish ends the loop. Signing first runs calculateHash over the input,
 * optionally copying it to a temporary stream, then calculateSignatures makes one signature per
 * enabled signing key before the input is read again. FBytesLeft, FTempStream, FSignatures and the
 * caches are shared across these steps, so calls on one writer must not overlap.
 */
package ObnoRix.PGP;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBCustomFSAdapter;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBStreams;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomFileSystemAdapter;
import ObnoRix.Base.TElDiskFileSystemAdapter;
import ObnoRix.Base.TElFileStream;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElReadCachingStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElTarWriterLow;
import ObnoRix.Base.TElVFSOutputFileStream;
import ObnoRix.Base.TElWriteCachingStream;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBFileShareMode;
import ObnoRix.Base.TSBString;

import java.util.Date;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPGPWriter extends TSBBaseObject
{
	/**
	 * When set, an armoring stream ends the chain, and a blank boundary is replaced by a message
	 * or signature label.
	 */
	protected boolean FArmor;
	protected TSBPGPKeyPassphraseEvent FOnKeyPassphrase;
	protected TSBPGPProgressEvent FOnProgress;
	protected TSBPGPTemporaryStreamEvent FOnTemporaryStream;
	/**
	 * Keyring whose secret keys and subkeys are hashed for and signed with; only the reference is
	 * held, and Destroy does not free it.
	 */
	protected TElPGPKeyring FSigningKeys;
	protected TElPGPKeyring FEncryptingKeys;
	protected boolean FCompress;
	protected int FCompressionAlgorithm;
	/**
	 * Armor label; the operations overwrite it with a default label when it trims to empty or is
	 * null.
	 */
	protected String FArmorBoundary;
	protected String FFilename;
	protected Date FTimestamp;
	/**
	 * Copied into the armoring and clear-text signing streams each time a chain is built, so later
	 * edits affect only later operations.
	 */
	protected TElStringList FArmorHeaders;
	protected int FHashAlgorithm;
	/**
	 * Copied into the encrypting stream only when the encryption type ordinal is 1 or 2.
	 */
	protected TElStringList FPassphrases;
	protected TSBPGPProtectionType FProtection;
	protected int FSymmetricKeyAlgorithm;
	/**
	 * Ordinal 0 copies the input into a temporary stream while hashing and re-reads that copy;
	 * ordinal 1 rewinds and re-reads the source itself.
	 */
	protected TSBPGPSignBufferingMethod FSignBufferingMethod;
	protected boolean FUseNewFeatures;
	boolean FUseOldPackets;
	/**
	 * Current chain of PGP streams in data order, head first; the writer owns these and frees them
	 * in clearStreams.
	 */
	protected ArrayList FStreams;
	protected boolean FInputIsText;
	protected boolean FTextCompatibilityMode;
	/**
	 * Holds one hash context per algorithm in use; calculateHash fills it, and signWithKey clones
	 * from it per signature.
	 */
	protected TElPGPHashingPool FHashingPool;
	protected TSBPGPEncryptionType FEncryptionType;
	/**
	 * Temporary stream of the running sign operation; FDestroyTempStream tells the finally blocks
	 * whether to free it or only empty it.
	 */
	protected TElStream FTempStream;
	/**
	 * Signatures made by calculateSignatures, owned by the writer and cleared after each sign
	 * operation.
	 */
	protected ArrayList FSignatures;
	/**
	 * Bytes handed to the chain so far, reported to the progress handler when the input length is
	 * undefined.
	 */
	protected long FTotalRead;
	/**
	 * Sits between the source and the chain's head; it is attached only while
	 * processStreamSequence runs.
	 */
	TElReadCachingStream FReadCache;
	TElWriteCachingStream FWriteCache;
	/**
	 * Input bytes still to feed the chain; -1 means read until the source returns a short chunk.
	 */
	protected long FBytesLeft;
	protected boolean FPreserveFilePaths;
	/**
	 * When set and no count is given, operations use -1 instead of size minus position, for
	 * sources whose size cannot be measured.
	 */
	protected boolean FUndefInputLength;
	protected TElCustomFileSystemAdapter FDefaultFSAdapter;
	protected TElCustomFileSystemAdapter FFileSystemAdapter;
	protected TElStream FInputStream;
	protected TElStream FOutputStream;
	protected TSBBoolean FDestroyTempStream;
	int FCompressionLevel;
	/**
	 * Set by streamFinish; processStreamSequence keeps pumping the head stream until it turns
	 * true.
	 */
	protected boolean FFinished;

	static
	{
		fpc_init_typed_consts_helper();
	}

	/**
	 * Passphrase callback given to the clear-text signing stream. Without a user handler it sets
	 * Cancel to true, so no passphrase is supplied; otherwise it forwards the request with the
	 * writer as sender.
	 */
	final void streamKeyPassphrase(TObject Sender, TElPGPCustomSecretKey Key,
		TSBString Passphrase, TSBBoolean Cancel)
	{
		if (FOnKeyPassphrase.method.code == null)
			TSBBoolean.assign(true).fpcDeepCopy(Cancel);
		else
			FOnKeyPassphrase.invoke(this, Key, Passphrase, Cancel);
	}

	/**
	 * Read handler for the head of the chain. A negative FBytesLeft means undefined length: each
	 * call asks for a full MaxSize and treats a short read as the end. Otherwise at most
	 * FBytesLeft bytes are read and Last is set once it reaches zero or the input gives no more
	 * bytes. Example: FBytesLeft 100 and MaxSize 64 read 64 (36 left, Last false), then 36 (Last
	 * true). With FBytesLeft exactly 0 a full MaxSize read still happens, and Last comes out true.
	 */
	final void streamRead(TObject Sender, TObject UserData, byte[] Buffer[], 
		int MaxSize, int[] Written, TSBBoolean Last)
	{
		TSBBoolean Cancel = new TSBBoolean();
		long ToRead = 0;
		boolean UndefInputSize = FBytesLeft < 0;
		
		if (FBytesLeft <= 0)
			ToRead = MaxSize;
		else
			ToRead = SBPGPUtils.min64(FBytesLeft, MaxSize);
		
		// Input is taken through the read cache, not from FInputStream directly, so small requests
		// from the chain share buffered reads.
		Written[0] = FReadCache.read(Buffer[0], 0, (int)ToRead);
		if (!UndefInputSize)
		{
			FBytesLeft -= Written[0];
			TSBBoolean.assign((FBytesLeft <= 0) || (Written[0] == 0)).fpcDeepCopy(Last);
		}
		else 
		{
			TSBBoolean.assign(Written[0] < ToRead).fpcDeepCopy(Last);
		}
		FTotalRead += Written[0];
		
		// With a known length, progress reports the source's position and size; with an undefined
		// length, it reports the byte total and -1 as size.
		if (FOnProgress.method.code != null)
		{
			TSBBoolean.assign(false).fpcDeepCopy(Cancel);
			if (!UndefInputSize)
				FOnProgress.invoke(this, SBStreams.streamPosition(FInputStream), SBStreams.streamSize(FInputStream), Cancel);
			else
				FOnProgress.invoke(this, FTotalRead, -1L, Cancel);
			// A Cancel set by the handler is folded into Last, so the chain treats this chunk as
			// the end of input.
			TSBBoolean.assign(TSBBoolean.or(Last, Cancel)).fpcDeepCopy(Last);
		}
	}

	/**
	 * Output from the chain's tail goes into the write cache, which wraps FOutputStream while
	 * processing runs.
	 */
	final void streamWrite(TObject Sender, TObject UserData, byte[] Buffer, int Index, int Size)
	{
		FWriteCache.write(Buffer, Index, Size);
	}

	final void streamFinish(TObject Sender)
	{
		// The flush must come before the caches are detached, so buffered output reaches the
		// destination; setting FFinished then ends the pump loop in processStreamSequence.
		FWriteCache.flush();
		FReadCache.setStream(null);
		FWriteCache.setStream(null);
		FFinished = true;
	}

	final void streamTempStream(TObject Sender, TElPGPCreateStreamEventParams Params)
	{
		// Cleared first, so with no handler, or with a handler that sets nothing, the calling
		// stream receives null.
		Params.Stream = null;
		if (FOnTemporaryStream.method.code != null)
			FOnTemporaryStream.invoke(this, Params);
	}

	/**
	 * Values outside 1..9 are ignored without error; for example, 0 or 10 leaves the level at its
	 * previous value, which is 9 after construction.
	 */
	public final void setCompressionLevel(int Value)
	{
		if ((Value >= 1) && (Value <= 9))
			FCompressionLevel = Value;
	}

	/**
	 * Frees every stream in the chain and empties the list, so the next chain carries no links
	 * from a previous run.
	 */
	protected final void clearStreams()
	{
		int i;
		for (i = 0; i <= FStreams.getCount() - 1; i++)
			((TElPGPStream)FStreams.getItem(i)).Free();
		FStreams.clear();
	}

	/**
	 * Frees every signature and empties the list; it runs before new signatures are made and after
	 * each sign operation.
	 */
	protected final void clearSignatures()
	{
		int i;
		for (i = 0; i <= FSignatures.getCount() - 1; i++)
			((TElPGPSignature)FSignatures.getItem(i)).Free();
		FSignatures.clear();
	}

	// Mask bits: 0x01 enveloping, 0x02 compression, 0x04 encryption, 0x08 signatures,
	// 0x10 armoring, 0x20 clear-text signing, 0x400 integrity protection
	protected final void createStreamSequence(int Mask)
	{
		TElPGPStream Strm = null;
		TElPGPStream LastStrm = null;
		int i;

		// Clearing first frees any chain left from an earlier operation before new links are made.
		clearStreams();

		LastStrm = null;
		// Clear-text signing builds a lone signing stream, and the other mask bits are then
		// ignored.
		if ((Mask & 0x20) != 0)
		{
			Strm = new TElPGPSigningStream();
			Strm.setUseOldPackets(FUseOldPackets);
			// Hash algorithm 0 means unset; in that case the signing stream gets 2.
			if (FHashAlgorithm == 0)
				((TElPGPSigningStream)Strm).setHashAlgorithm(2);
			else
				((TElPGPSigningStream)Strm).setHashAlgorithm(FHashAlgorithm);
			((TElPGPSigningStream)Strm).setKeyring(FSigningKeys);
			((TElPGPSigningStream)Strm).setOnKeyPassphrase(new TSBPGPKeyPassphraseEvent(this, "streamKeyPassphrase", new Class[] {TObject.class, TElPGPCustomSecretKey.class, TSBString.class, TSBBoolean.class}));
			((TElPGPSigningStream)Strm).getHeaders().assign(FArmorHeaders);
			FStreams.add(Strm);
		}
		else
		{
			// Links are added in data order: enveloping, compressing, encrypting, armoring. Each
			// new stream becomes the PassTo target of the one before, so mask 0x01|0x02|0x04|0x10
			// passes data through four streams.
			if ((Mask & 0x01) != 0)
			{
				Strm = new TElPGPEnvelopingStream();
				Strm.setUseOldPackets(FUseOldPackets);
				Strm.setOnTemporaryStream(new TSBPGPTemporaryStreamEvent(
					this, "streamTempStream", new Class[] { TObject.class, TElPGPCreateStreamEventParams.class }));
				((TElPGPEnvelopingStream)Strm).setFilename(FFilename);
				((TElPGPEnvelopingStream)Strm).setTimestamp(FTimestamp);
				((TElPGPEnvelopingStream)Strm).setTextMode(FInputIsText);
				// Signatures must already exist from calculateSignatures; the enveloping stream
				// gets references to them, and the writer keeps ownership.
				if ((Mask & 0x08) != 0)
				{
					for (i = 0; i <= FSignatures.getCount() - 1; i++)
						((TElPGPEnvelopingStream)Strm).addSignature((TElPGPSignature)FSignatures.getItem(i));
					((TElPGPEnvelopingStream)Strm).setUseOnePassSignatures(FUseNewFeatures);
				}
				if (LastStrm != null)
					LastStrm.setPassTo(Strm);
				LastStrm = Strm;
				FStreams.add(Strm);
			}
			if ((Mask & 0x02) != 0)
			{
				Strm = new TElPGPCompressingStream();
				Strm.setUseOldPackets(FUseOldPackets);
				Strm.setOnTemporaryStream(new TSBPGPTemporaryStreamEvent(
					this, "streamTempStream", new Class[] { TObject.class, TElPGPCreateStreamEventParams.class }));
				((TElPGPCompressingStream)Strm).setCompressionLevel(FCompressionLevel);
				((TElPGPCompressingStream)Strm).setAlgorithm(FCompressionAlgorithm);
				if (LastStrm != null)
					LastStrm.setPassTo(Strm);
				LastStrm = Strm;
				FStreams.add(Strm);
			}
			// With FSymmetricKeyAlgorithm 0, the encryption bit is ignored and no encrypting
			// stream joins the chain.
			if (((Mask & 0x04) != 0) && (FSymmetricKeyAlgorithm != 0))
			{
				Strm = new TElPGPEncryptingStream();
				Strm.setUseOldPackets(FUseOldPackets);
				Strm.setOnTemporaryStream(new TSBPGPTemporaryStreamEvent(
					this, "streamTempStream", new Class[] { TObject.class, TElPGPCreateStreamEventParams.class }));
				// encryption type ordinals 0 and 2 use the keyring, 1 and 2 use passphrases
				int EncType = getEncryptionType().fpcOrdinal();
				if ((EncType == 0) || (EncType == 2))
					((TElPGPEncryptingStream)Strm).setKeyring(FEncryptingKeys);
				if ((FEncryptionType.fpcOrdinal() == 1) || (FEncryptionType.fpcOrdinal() == 2))
					((TElPGPEncryptingStream)Strm).getPassphrases().assign(FPassphrases);
				((TElPGPEncryptingStream)Strm).setProtection(FProtection);
				((TElPGPEncryptingStream)Strm).setAlgorithm(FSymmetricKeyAlgorithm);
				((TElPGPEncryptingStream)Strm).setPassphraseAlgorithm(FSymmetricKeyAlgorithm);
				((TElPGPEncryptingStream)Strm).setIntegrityProtected((Mask & 0x400) != 0);
				if (LastStrm != null)
					LastStrm.setPassTo(Strm);
				LastStrm = Strm;
				FStreams.add(Strm);
			}
			// Armor is always the last link, so LastStrm needs no update after it.
			if ((Mask & 0x10) != 0)
			{
				Strm = new TElPGPArmoringStream();
				((TElPGPArmoringStream)Strm).setBoundary(FArmorBoundary);
				((TElPGPArmoringStream)Strm).getHeaders().assign(FArmorHeaders);
				if (LastStrm != null)
					LastStrm.setPassTo(Strm);
				FStreams.add(Strm);
			}
		}
	}

	protected final void processStreamSequence(TElStream SrcStream, TElStream DestStream)
	{
		try
		{
			int Count;
			Count = FStreams.getCount();
			// With an empty chain nothing is read or written, and the caches stay detached.
			if (Count != 0)
			{
				try
				{
					FInputStream = SrcStream;
					FOutputStream = DestStream;

					// The caches are attached only for this run; the finally block below detaches
					// them even when a stream throws.
					FReadCache.setStream(SrcStream);
					FWriteCache.setStream(DestStream);

					((TElPGPStream)FStreams.getItem(0)).setOnRead(new TSBPGPReadEvent(this, "streamRead", new Class[] {
						TObject.class, TObject.class, Class.forName("[[B"), Integer.TYPE, Class.forName("[I"), TSBBoolean.class }));
					((TElPGPStream)FStreams.getItem(Count - 1)).setOnWrite(new TSBPGPWriteEvent(this, "streamWrite", new Class[] {
						TObject.class, TObject.class, Class.forName("[B"), Integer.TYPE, Integer.TYPE }));
					((TElPGPStream)FStreams.getItem(Count - 1)).setOnFinish(new TNotifyEvent(this, "streamFinish", new Class[] {
						TObject.class }));

					// Reset per run, so a finished flag or byte total from a previous run does not
					// end or skew this one.
					FFinished = false;
					FTotalRead = 0;

					((TElPGPStream)FStreams.getItem(0)).process(null, null);
					// process starts the head stream; dataAvailable is then called repeatedly,
					// each call pulling input through streamRead, until the tail's finish event
					// calls streamFinish.
					while (!FFinished)
						((TElPGPStream)FStreams.getItem(0)).dataAvailable();
				}
				finally
				{
					FReadCache.setStream(null);
					FWriteCache.setStream(null);
				}
			}
		}
		catch (Throwable e)
		{
			// Class.forName can throw checked exceptions; rethrow passes any throwable on
			// unchanged instead of wrapping it.
			throw rethrow(e);
		}
	}

	protected final void calculateHash(TElStream SrcStream, TElStream DestStream, long Count)
	{
		final int BufSize = 65536;
		byte[] Buf = new byte[0];
		int ChunkSize = 0;
		int Index = 0;
		int J = 0;
		boolean UndefLen;
		long ToRead;

		// Count 0 means the rest of the source: size minus position, or -1 when the input length
		// is undefined. For example, size 1000 at position 200 gives 800.
		if (Count == 0)
		{
			if (!FUndefInputLength)
				Count = SBStreams.streamSize(SrcStream) - SBStreams.streamPosition(SrcStream);
			else
				Count = -1;
		}
		// The pool gets one hash for each signing-capable secret key and subkey, using the
		// algorithm selectSignatureHashAlgorithm picks for it. Enabled state is not checked here,
		// unlike in calculateSignatures.
		FHashingPool.clear();
		for (Index = 0; Index <= FSigningKeys.getSecretCount() - 1; Index++)
		{
			if (SBPGPUtils.isPublicKeySigningAlgorithm(FSigningKeys.getSecretKeys(Index).getPublicKeyAlgorithm()))
				FHashingPool.add(selectSignatureHashAlgorithm(FSigningKeys.getSecretKeys(Index)), true);
			for (J = 0; J <= FSigningKeys.getSecretKeys(Index).getSubkeyCount() - 1; J++)
			{
				if (SBPGPUtils.isPublicKeySigningAlgorithm(FSigningKeys.getSecretKeys(Index).
						getSubkey(J).getPublicKeyAlgorithm()))
					FHashingPool.add(selectSignatureHashAlgorithm(FSigningKeys.getSecretKeys(Index).
						getSubkey(J)), true);
			}
		}
		UndefLen = Count < 0;
		// Text mode and compatibility mode are applied before reset, so every context starts with
		// them.
		FHashingPool.setDataIsText(FInputIsText);
		FHashingPool.setCompMode(FTextCompatibilityMode);
		FHashingPool.reset();
		Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[BufSize], false, true);
		// Each pass reads up to 65536 bytes, or the remaining count if smaller, hashes the chunk
		// and copies it to DestStream when one is given. For example, Count 150000 reads 65536,
		// 65536, then 18928, after which Count is 0 and the loop ends; any empty read also ends
		// it.
		do
		{
			if (!UndefLen)
				ToRead = SBPGPUtils.min64(BufSize, Count);
			else
				ToRead = BufSize;
			ChunkSize = SrcStream.read(Buf, 0, (int)ToRead);
			FHashingPool.update(Buf, 0, ChunkSize);
			if (DestStream != null)
				DestStream.write(Buf, 0, ChunkSize);
			
			if (!UndefLen)
				Count -= ChunkSize;
		} 
		while ((ChunkSize > 0) && (UndefLen || (Count > 0)));
		// Finalizing leaves the contexts holding the digest state that signWithKey clones.
		FHashingPool.nFinalize();
		byte[][] holder = new byte[1][];
		holder[0] = Buf;
		// The buffer goes to releaseArray through a one-element holder, so the helper can replace
		// the reference.
		SBUtils.releaseArray(holder);
		Buf = holder[0];
	}

	// Carries the writer into the static signing helpers
	static final class SignContext
	{
		TElPGPWriter Writer;
	}

	protected final void calculateSignatures()
	{
		TElPGPSecretKey SecretKey;
		TElPGPSecretSubkey SecretSubkey;
		TElPGPSignature Signature;
		SignContext Context = new SignContext();

		//counters
		int index;
		int subIndex;

		index = 0;
		subIndex = 0;
		SecretKey = null;
		SecretSubkey = null;
		Signature = null;
		Context.Writer = this;

		// Earlier signatures are freed first, so the list holds only those made in this run.
		Context.Writer.clearSignatures();
		if (Context.Writer.FSigningKeys != null)
			for (index = 0; index <= Context.Writer.FSigningKeys.getSecretCount() - 1; index++)
			{
				// Only keys with a signing algorithm that are also enabled get a signature. A
				// primary key is signed before its subkeys, so list order follows keyring order.
				SecretKey = Context.Writer.FSigningKeys.getSecretKeys(index);

				// sign with the primary key
				if ((SBPGPUtils.isPublicKeySigningAlgorithm(SecretKey.getPublicKeyAlgorithm())) && (SecretKey.getEnabled()))
				{
					// signWithKey throws when a key cannot sign, which aborts the loop and leaves
					// the signatures made so far in the list until clearSignatures runs.
					Signature = signWithKey(Context, SecretKey);
					if (Signature != null)
						Context.Writer.FSignatures.add(Signature);
				}

				// sign with the subkeys
				for (subIndex = 0; subIndex <= SecretKey.getSubkeyCount() - 1; subIndex++)
				{
					SecretSubkey = SecretKey.getSubkey(subIndex);
					if ((SBPGPUtils.isPublicKeySigningAlgorithm(SecretSubkey.getPublicKeyAlgorithm())) && (SecretSubkey.getEnabled()))
					{
						Signature = signWithKey(Context, SecretSubkey);
						if (Signature != null)
							Context.Writer.FSignatures.add(Signature);
					}
				}
			}

	}

	public static final boolean requestKeyPassphrase(SignContext Parent, TElPGPCustomSecretKey Key, TSBString Pass)
	{
		TSBBoolean Cancel = new TSBBoolean();
		// A key whose stored passphrase is already valid returns it without asking the handler.
		if (!Key.passphraseValid())
		{
			// Without a handler the request fails, so signWithKey stops trying this key.
			if (Parent.Writer.FOnKeyPassphrase.method.code == null)
				return false;
			TSBBoolean.assign(false).fpcDeepCopy(Cancel);
			Parent.Writer.FOnKeyPassphrase.invoke(Parent.Writer, Key, Pass, Cancel);
			// The result is true unless the handler set Cancel.
			return TSBBoolean.not(Cancel);
		}
		TSBString.assign(Key.getPassphrase()).fpcDeepCopy(Pass);
		return true;
	}

	
    public static final void prepareSignature(SignContext Parent, TElPGPSignature Signature, TElPGPCustomSecretKey Key)
	{
		// The signature inherits the writer's packet format and gets the hash chosen for this key,
		// version 3 and the current UTC time.
		Signature.setUseOldPackets(Parent.Writer.FUseOldPackets);
		Signature.setHashAlgorithm(Parent.Writer.selectSignatureHashAlgorithm(Key));
		Signature.setVersion((byte)3);
		Signature.setCreationTime(SBPGPUtils.utcTime());
	}

	public static final TElPGPSignature signWithKey(SignContext Parent, TElPGPCustomSecretKey Key)
	{
		TSBString Pass = new TSBString();
		TElPGPSignature result;
		boolean Success;
		TElHashFunction HashFunc;
		int Index;
		short SigType;
		TElPGPSignature Sig;

		result = null;
		Sig = new TElPGPSignature();

		// Signature type 0 is used for binary input and 1 for text; it is passed to Key.sign.
		if (!Parent.Writer.FInputIsText)
		{
			SigType = 0;
		}
		else
		{
			SigType = 1;
		}
		// Protection ordinal 0 means the key needs no passphrase and takes the direct path below.
		if (Key.getProtection().fpcOrdinal() != 0)
		{
			Success = false;
			// Keeps asking for a passphrase until signing succeeds or requestKeyPassphrase returns
			// false. A user exception from setting the passphrase or signing leads to another
			// request. If the first request already fails, Success stays false.
			while (requestKeyPassphrase(Parent, Key, Pass))
			{
				Success = true;
				try
				{
					Key.setPassphrase((TSBString.assign(Pass)));
					prepareSignature(Parent, Sig, Key);
					Index = Parent.Writer.FHashingPool.getContextByAlgorithm(Sig.getHashAlgorithm());
					// If the pool has no context for the chosen hash, the pool's first context is
					// used, and the signature's hash algorithm is rewritten to match the digest
					// actually used.
					if (Index < 0)
					{
						Index = 0;
						Sig.setHashAlgorithm(SBPGPUtils.translateMDAlgorithmToPGP(Parent.Writer.FHashingPool.getHashFunctions(0).getAlgorithm()));
					}
					// Each signature signs a clone, so the pool's context stays as calculateHash
					// left it for the next key.
					HashFunc = (TElHashFunction)(Parent.Writer.FHashingPool.getHashFunctions(Index).clone());
					Key.sign(HashFunc, Sig, SigType);
				}
				catch (EElPGPUserException e)
				{
					Success = false;
				}
				if (Success)
					break;
			}
			SBUtils.releaseString(Pass);
		}
		else
		{
			Success = true;
			try
			{
				prepareSignature(Parent, Sig, Key);
				Index = Parent.Writer.FHashingPool.getContextByAlgorithm(Sig.getHashAlgorithm());
				if (Index < 0)
				{
					Index = 0;
					Sig.setHashAlgorithm(SBPGPUtils.translateMDAlgorithmToPGP(Parent.Writer.FHashingPool.getHashFunctions(0).getAlgorithm()));
				}
				HashFunc = (TElHashFunction)(Parent.Writer.FHashingPool.getHashFunctions(Index).clone());
				Key.sign(HashFunc, Sig, SigType);
			}
			catch (Exception e)
			{
				// The default handler decides whether the exception propagates; otherwise it only
				// marks the attempt as failed.
				if (SBUtils.defaultExceptionHandler(e))
					throw e;
				Success = false;
			}
		}
		// On failure the unfinished signature is freed before the exception, so the caller never
		// receives a partial one.
		if (!Success)
		{
			{
				Object[] holder = new Object[1];
				holder[0] = Sig;
				SBUtils.freeAndNil(holder);
				Sig = (TElPGPSignature)holder[0];
			}
			throw new EElPGPWriterException("Signing failed (secret key mismatch/passphrase not provided?)");
		}
		result = Sig;

		return result;
	}

	
    protected final int selectSignatureHashAlgorithm(TElPGPCustomSecretKey ForKey)
	{
		int result;
		result = 0;
		// Keys whose public key algorithm is not 17 take FHashAlgorithm if set; otherwise they
		// take 2 with new packets and 1 with old packets.
		if (ForKey.getPublicKeyAlgorithm() != 17)
		{
			if (FHashAlgorithm != 0)
				result = FHashAlgorithm;
			else
			{
				if (!FUseOldPackets)
					result = 2;
				else
					result = 1;
			}
		}
		else
		{
			// For algorithm 17, the writer's hash is used only if its digest is at least as long
			// as the key's own hash. For example, a key hash of 256 bits and a writer hash of 160
			// bits gives the key's algorithm, and FHashAlgorithm 0 also gives the key's.
			if ((FHashAlgorithm != 0) && (SBUtils.getDigestSizeBits(SBPGPUtils.translateMDAlgorithmFromPGP(ForKey.getKeyHashAlgorithm())) <=
					SBUtils.getDigestSizeBits(SBPGPUtils.translateMDAlgorithmFromPGP(FHashAlgorithm))))
				result = FHashAlgorithm;
			else
				result = ForKey.getKeyHashAlgorithm();
		}

		return result;
	}

	protected final TElStream createTemporaryStream()
	{
		TElStream result;
		TElPGPCreateStreamEventParams Params;

		result = null;

		// Ownership defaults to false, so a handler's stream is freed later only if the handler
		// set FreeOnFinish.
		TSBBoolean.assign(false).fpcDeepCopy(FDestroyTempStream);
		if (FOnTemporaryStream.method.code != null)
		{
			Params = new TElPGPCreateStreamEventParams();
            try {
			    Params.Stream = null;
			    Params.FreeOnFinish = false;
			    FOnTemporaryStream.invoke(this, Params);
			    result = Params.Stream;
			    TSBBoolean.assign(Params.FreeOnFinish).fpcDeepCopy(FDestroyTempStream);
            }
            finally {
			    {
				    Object[] holder = new Object[1];
				    holder[0] = Params;
				    // Params is freed whether or not the handler throws.
				    SBUtils.freeAndNil(holder);
				    Params = (TElPGPCreateStreamEventParams)holder[0];
			    }
            }
		}
		// With no handler, or no stream from it, a memory stream is created and marked for
		// freeing.
		if (result == null)
		{
			result = new TElMemoryStream();
			TSBBoolean.assign(true).fpcDeepCopy(FDestroyTempStream);
		}
		// Stored in FTempStream so the finally blocks of the sign operations can free or empty it.
		FTempStream = result;

		return result;
	}

	protected final TElStream packFilesToTar(TElStringList SourceFileNames, ArrayList SourceStreams, TSBBoolean DisposeStream)
	{
		String AFileName;
		TElStream result;
		TElTarWriterLow TarWriter;
		int i;
		TElStream TmpStream;
		int errcode;
		TElPGPCreateStreamEventParams Params;
		TElVFSOutputFileStream VFSTmp;
		TElCustomFileSystemAdapter FSAdapter;

		AFileName = "";
		result = null;
		TarWriter = null;
		TmpStream = null;
		i = 0;
		Params = null;
		errcode = 0;
		VFSTmp = null;

		// The adapter is resolved once and used for every file opened below.
		FSAdapter = currentFSAdapter();
		// There must be at least as many names as streams, and a null name list is rejected. For
		// example, 2 names with 3 streams throws, while 3 names with 2 streams opens the third
		// name as a file.
		if ((SourceFileNames == null) || ((SourceStreams != null) && (SourceFileNames.getCount() < SourceStreams.getCount())))
			throw new EElPGPWriterException("All input streams must have corresponding names");
		// DisposeStream tells the caller whether to free the returned stream: true for the
		// internal memory stream, or the handler's FreeOnFinish otherwise.
		TSBBoolean.assign(false).fpcDeepCopy(DisposeStream);
		result = null;
		if (FOnTemporaryStream.method.code != null)
		{
			Params = new TElPGPCreateStreamEventParams();
            try {
			    Params.Stream = null;
			    Params.FreeOnFinish = false;
			    FOnTemporaryStream.invoke(this, Params);
			    result = Params.Stream;
			    TSBBoolean.assign(Params.FreeOnFinish).fpcDeepCopy(DisposeStream);
            }
            finally {
			    {
				    Object[] holder = new Object[1];
				    holder[0] = Params;
				    SBUtils.freeAndNil(holder);
				    Params = (TElPGPCreateStreamEventParams)holder[0];
			    }
            }
		}
		if (result == null)
		{
			result = new TElMemoryStream();
			TSBBoolean.assign(true).fpcDeepCopy(DisposeStream);
		}
		TarWriter = new TElTarWriterLow(result);
		try
		{
		    for (i = 0; i <= SourceFileNames.getCount() - 1; i++)
		    {
			    // A name with no matching non-null stream is opened as a file through the adapter
			    // and stored under its base name, whatever PreserveFilePaths says; the opened
			    // stream is freed right after it is added.
			    if ((SourceStreams == null) || (i >= SourceStreams.getCount()) || (SourceStreams.getItem(i) == null))
			    {
				    try
				    {
					    VFSTmp = new TElVFSOutputFileStream();
					    VFSTmp.Stream = null;
					    errcode = FSAdapter.getFileStream(SourceFileNames.getString(i),
						    1, TSBFileShareMode.ssmDenyWrite, VFSTmp);
					    if (errcode != 0)
						    SBCustomFSAdapter.raiseVFSAdapterError(errcode, SourceFileNames.getString(i));
					    TmpStream = VFSTmp.Stream;
					    try {
						    TarWriter.addFile(TmpStream, SBStrUtils.sbExtractFileName(SourceFileNames.getString(i)),
							    SBUtils.utcNow(), 0);
					    }
					    finally {
						    Object[] holder = new Object[1];
						    holder[0] = VFSTmp;
						    SBUtils.freeAndNil(holder);
						    VFSTmp = (TElVFSOutputFileStream)holder[0];
						    Object[] holder2 = new Object[1];
						    holder2[0] = TmpStream;
						    SBUtils.freeAndNil(holder2);
						    TmpStream = (TElStream)holder2[0];
					    }
				    }
				    catch (Exception e)
				    {
					    // Any exception while opening or adding, except one the default handler
					    // chooses to rethrow, becomes a writer exception naming the file.
					    if (SBUtils.defaultExceptionHandler(e))
						    throw e;
					    Object[] tempVar = new Object[1];
					    tempVar[0] = SourceFileNames.getString(i);
					    throw new EElPGPWriterException(SBStrUtils.format("Failed to open %s", tempVar));
				    }
			    }
			    else
			    {
				    // A supplied stream keeps its full path as the entry name only when
				    // PreserveFilePaths is set.
				    if (!getPreserveFilePaths())
					    AFileName = SBStrUtils.sbExtractFileName(SourceFileNames.getString(i));
				    else
					    AFileName = SourceFileNames.getString(i);
				    TarWriter.addFile((TElStream)SourceStreams.getItem(i), AFileName, SBUtils.utcNow(), 0);
			    }
		    }
		}
		finally
		{
			// The tar writer is flushed and freed even when adding fails.
			TarWriter.flush();
			{
				Object[] holder = new Object[1];
				holder[0] = TarWriter;
				SBUtils.freeAndNil(holder);
				TarWriter = (TElTarWriterLow)holder[0];
			}
		}
		// Rewound so the caller reads the archive from its start.
		SBStreams.setStreamPosition(result, 0);

		return result;
	}

	
    protected final TElCustomFileSystemAdapter currentFSAdapter()
	{
		TElCustomFileSystemAdapter result;
		result = null;
		// A user-set adapter takes precedence over the disk adapter created in the constructor.
		if (FFileSystemAdapter != null)
			result = FFileSystemAdapter;
		else
			result = FDefaultFSAdapter;

		return result;
	}

	public final void setSigningKeys(TElPGPKeyring Value)
	{
		// Only the reference is stored; Destroy does not free this keyring.
		if (FSigningKeys != Value)
			FSigningKeys = Value;
	}

	public final void setEncryptingKeys(TElPGPKeyring Value)
	{
		if (FEncryptingKeys != Value)
			FEncryptingKeys = Value;
	}

	public final void setFileSystemAdapter(TElCustomFileSystemAdapter Value)
	{
		// Setting null falls back to the default disk adapter through currentFSAdapter.
		FFileSystemAdapter = Value;
	}

	public TElPGPWriter(TObject AOwner)
	{
		super();
		// Event holders start empty, so the method.code null checks elsewhere see no handler until
		// one is set.
		FOnKeyPassphrase = new TSBPGPKeyPassphraseEvent();
		FOnProgress = new TSBPGPProgressEvent();
		FOnTemporaryStream = new TSBPGPTemporaryStreamEvent();
		FDestroyTempStream = new TSBBoolean();
		FStreams = new ArrayList();
		FArmorHeaders = new TElStringList();
		FPassphrases = new TElStringList();
		FProtection = TSBPGPProtectionType.ptNormal;
		FHashAlgorithm = 0;
		FSymmetricKeyAlgorithm = 3;
		FSignBufferingMethod = TSBPGPSignBufferingMethod.sbmRewind;
		FHashingPool = new TElPGPHashingPool();
		FTempStream = null;
		FEncryptionType = TSBPGPEncryptionType.etPublicKey;
		FSignatures = new ArrayList();
		FUseNewFeatures = true;
		FUseOldPackets = false;
		FInputIsText = false;
		FTextCompatibilityMode = true;
		FUndefInputLength = false;
		// 9 is the top of the range setCompressionLevel accepts.
		FCompressionLevel = 9;
		FCompressionAlgorithm = 1;
		FFileSystemAdapter = null;
		// The default disk adapter is owned by the writer and freed in Destroy.
		FDefaultFSAdapter = new TElDiskFileSystemAdapter();
		FReadCache = new TElReadCachingStream();
		FWriteCache = new TElWriteCachingStream();
		// The timestamp defaults to construction time and goes to every enveloping stream built
		// later unless it is changed.
		FTimestamp = new Date();
	}

	public TElPGPWriter()
	{
		this(null);
	}

	/**
	 * Input, output and temporary streams are only dropped, never freed here, and so is an adapter
	 * set through setFileSystemAdapter, which the caller owns.
	 */
	@Override
	public void Destroy()
	{
		// Streams and signatures are freed before the lists that hold them.
		clearStreams();
		clearSignatures();

		{
			Object[] holder = new Object[1];
			holder[0] = FSignatures;
			SBUtils.freeAndNil(holder);
			FSignatures = (ArrayList)holder[0];
		}
		{
			Object[] holder = new Object[1];
			holder[0] = FHashingPool;
			SBUtils.freeAndNil(holder);
			FHashingPool = (TElPGPHashingPool)holder[0];
		}
		{
			Object[] holder = new Object[1];
			holder[0] = FStreams;
			SBUtils.freeAndNil(holder);
			FStreams = (ArrayList)holder[0];
		}
		{
			Object[] holder = new Object[1];
			holder[0] = FArmorHeaders;
			SBUtils.freeAndNil(holder);
			FArmorHeaders = (TElStringList)holder[0];
		}
		{
			Object[] holder = new Object[1];
			holder[0] = FPassphrases;
			SBUtils.freeAndNil(holder);
			FPassphrases = (TElStringList)holder[0];
		}
		{
			Object[] holder = new Object[1];
			holder[0] = FDefaultFSAdapter;
			SBUtils.freeAndNil(holder);
			FDefaultFSAdapter = (TElCustomFileSystemAdapter)holder[0];
		}
		{
			Object[] holder = new Object[1];
			holder[0] = FReadCache;
			SBUtils.freeAndNil(holder);
			FReadCache = (TElReadCachingStream)holder[0];
		}
		{
			Object[] holder = new Object[1];
			holder[0] = FWriteCache;
			SBUtils.freeAndNil(holder);
			FWriteCache = (TElWriteCachingStream)holder[0];
		}
		{
			String[] barrVar = new String[1];
			barrVar[0] = FArmorBoundary;
			SBUtils.releaseString(barrVar);
			FArmorBoundary = barrVar[0];
		}
		{
			String[] barrVar = new String[1];
			barrVar[0] = FFilename;
			SBUtils.releaseString(barrVar);
			FFilename = barrVar[0];
		}
		FInputStream = null;
		FOutputStream = null;
		FTempStream = null;
		FFileSystemAdapter = null;
		super.Destroy();
	}

	public final void encryptFile(String ASourceFile, String ADestFile)
	{
		TElStream SrcStream;
		TElStream DstStream;
		TElVFSOutputFileStream OutStream;
		int errcode;
		TElCustomFileSystemAdapter FSAdapter;

		SrcStream = null;
		DstStream = null;
		OutStream = null;
		errcode = 0;

		// The source opens with mode 1 and deny-write sharing, and the destination with mode 4 and
		// exclusive sharing, both through the current adapter.
		FSAdapter = currentFSAdapter();
		OutStream = new TElVFSOutputFileStream();
	    OutStream.Stream = null;
	    errcode = FSAdapter.getFileStream(ASourceFile, 1,
		    TSBFileShareMode.ssmDenyWrite, OutStream);
	    if (errcode != 0)
		    SBCustomFSAdapter.raiseVFSAdapterError(errcode, ASourceFile);
	    SrcStream = OutStream.Stream;
	    // The same holder is reused for the destination, so its Stream is reset first.
	    OutStream.Stream = null;
	    errcode = FSAdapter.getFileStream(ADestFile, 4,
		    TSBFileShareMode.ssmExclusive, OutStream);
	    // If the destination cannot be opened, the already opened source is freed before the error
	    // is raised.
	    if (errcode != 0)
	    {
		    {
			    Object[] holder = new Object[1];
			    holder[0] = SrcStream;
			    SBUtils.freeAndNil(holder);
			    SrcStream = (TElStream)holder[0];
		    }
		    SBCustomFSAdapter.raiseVFSAdapterError(errcode, ADestFile);
	    }
	    DstStream = OutStream.Stream;
        try {
	        // Count 0 encrypts from the source's current position to its end.
	        encrypt(SrcStream, DstStream, 0);
        }
        finally {
            {
                // Both streams and the holder are freed even when encryption throws.
                Object[] holder = new Object[1];
                holder[0] = SrcStream;
                SBUtils.freeAndNil(holder);
                SrcStream = (TElStream)holder[0];
            }
            {
                Object[] holder = new Object[1];
                holder[0] = DstStream;
                SBUtils.freeAndNil(holder);
                DstStream = (TElStream)holder[0];
            }
		    {
			    Object[] holder = new Object[1];
			    holder[0] = OutStream;
			    SBUtils.freeAndNil(holder);
			    OutStream = (TElVFSOutputFileStream)holder[0];
		    }
        }
	}

	public final void signFile(String ASourceFile, String ADestFile, boolean Detached)
	{
		TElStream SrcStream;
		TElStream DstStream;
		TElVFSOutputFileStream OutStream;
		int errcode;
		TElCustomFileSystemAdapter FSAdapter;

		SrcStream = null;
		DstStream = null;
		OutStream = null;
		errcode = 0;

		// Opens the two files the same way as encryptFile.
		FSAdapter = currentFSAdapter();
		OutStream = new TElVFSOutputFileStream();
	    OutStream.Stream = null;
	    errcode = FSAdapter.getFileStream(ASourceFile, 1,
		    TSBFileShareMode.ssmDenyWrite, OutStream);
	    if (errcode != 0)
		    SBCustomFSAdapter.raiseVFSAdapterError(errcode, ASourceFile);
	    SrcStream = OutStream.Stream;
	    OutStream.Stream = null;
	    errcode = FSAdapter.getFileStream(ADestFile, 4,
		    TSBFileShareMode.ssmExclusive, OutStream);
	    // A failed destination frees the opened source before the error is raised.
	    if (errcode != 0)
	    {
		    {
			    Object[] holder = new Object[1];
			    holder[0] = SrcStream;
			    SBUtils.freeAndNil(holder);
			    SrcStream = (TElStream)holder[0];
		    }
		    SBCustomFSAdapter.raiseVFSAdapterError(errcode, ADestFile);
	    }
	    DstStream = OutStream.Stream;
        try {
	        // Count 0 signs the rest of the source; Detached writes only the signatures, not the
	        // data.
	        sign(SrcStream, DstStream, Detached, 0);
        }
        finally {
            {
                Object[] holder = new Object[1];
                holder[0] = SrcStream;
                SBUtils.freeAndNil(holder);
                SrcStream = (TElStream)holder[0];
            }
            {
                Object[] holder = new Object[1];
                holder[0] = DstStream;
                SBUtils.freeAndNil(holder);
                DstStream = (TElStream)holder[0];
            }
		    {
			    Object[] holder = new Object[1];
			    holder[0] = OutStream;
			    SBUtils.freeAndNil(holder);
			    OutStream = (TElVFSOutputFileStream)holder[0];
		    }
        }
	}

	public final void encryptAndSignFile(String ASourceFile, String ADestFile)
	{
		TElStream SrcStream;
		TElStream DstStream;
		TElVFSOutputFileStream OutStream;
		int errcode;
		TElCustomFileSystemAdapter FSAdapter;

		SrcStream = null;
		DstStream = null;
		OutStream = null;
		errcode = 0;

		FSAdapter = currentFSAdapter();
		OutStream = new TElVFSOutputFileStream();
	    OutStream.Stream = null;
	    errcode = FSAdapter.getFileStream(ASourceFile, 1,
		    TSBFileShareMode.ssmDenyWrite, OutStream);
	    if (errcode != 0)
		    SBCustomFSAdapter.raiseVFSAdapterError(errcode, ASourceFile);
	    SrcStream = OutStream.Stream;
	    OutStream.Stream = null;
	    errcode = FSAdapter.getFileStream(ADestFile, 4,
		    TSBFileShareMode.ssmExclusive, OutStream);
	    // A failed destination frees the opened source before the error is raised.
	    if (errcode != 0)
	    {
            Object[] holder = new Object[1];
            holder[0] = SrcStream;
            SBUtils.freeAndNil(holder);
            SrcStream = (TElStream)holder[0];
		    SBCustomFSAdapter.raiseVFSAdapterError(errcode, ADestFile);
	    }
	    DstStream = OutStream.Stream;
        try {
	        // Count 0 encrypts and signs from the current position to the end.
	        encryptAndSign(SrcStream, DstStream, 0);
        }
        finally {
            {
                Object[] holder = new Object[1];
                holder[0] = SrcStream;
                SBUtils.freeAndNil(holder);
                SrcStream = (TElStream)holder[0];
            }
            {
                Object[] holder = new Object[1];
                holder[0] = DstStream;
                SBUtils.freeAndNil(holder);
                DstStream = (TElStream)holder[0];
            }
		    {
			    Object[] holder = new Object[1];
			    holder[0] = OutStream;
			    SBUtils.freeAndNil(holder);
			    OutStream = (TElVFSOutputFileStream)holder[0];
		    }
        }
	}

	public final void clearTextSignFile(String ASourceFile, String ADestFile)
	{
		TElStream SrcStream;
		TElStream DstStream;
		TElVFSOutputFileStream OutStream;
		int errcode;
		TElCustomFileSystemAdapter FSAdapter;

		SrcStream = null;
		DstStream = null;
		OutStream = null;
		errcode = 0;

		FSAdapter = currentFSAdapter();
		OutStream = new TElVFSOutputFileStream();
	    OutStream.Stream = null;
	    errcode = FSAdapter.getFileStream(ASourceFile, 1,
		    TSBFileShareMode.ssmDenyWrite, OutStream);
	    if (errcode != 0)
		    SBCustomFSAdapter.raiseVFSAdapterError(errcode, ASourceFile);
	    SrcStream = OutStream.Stream;
	    OutStream.Stream = null;
	    errcode = FSAdapter.getFileStream(ADestFile, 4,
		    TSBFileShareMode.ssmExclusive, OutStream);
	    // A failed destination frees the opened source before the error is raised.
	    if (errcode != 0)
	    {
            Object[] holder = new Object[1];
            holder[0] = SrcStream;
            SBUtils.freeAndNil(holder);
            SrcStream = (TElStream)holder[0];
		    SBCustomFSAdapter.raiseVFSAdapterError(errcode, ADestFile);
	    }
	    DstStream = OutStream.Stream;
        try {
	        // The streams are freed in the finally block even when signing throws.
	        clearTextSign(SrcStream, DstStream, 0);
        }
        finally {
            {
                Object[] holder = new Object[1];
                holder[0] = SrcStream;
                SBUtils.freeAndNil(holder);
                SrcStream = (TElStream)holder[0];
            }
            {
                Object[] holder = new Object[1];
                holder[0] = DstStream;
                SBUtils.freeAndNil(holder);
                DstStream = (TElStream)holder[0];
            }
		    {
			    Object[] holder = new Object[1];
			    holder[0] = OutStream;
			    SBUtils.freeAndNil(holder);
			    OutStream = (TElVFSOutputFileStream)holder[0];
		    }
        }
	}

	public final void encrypt(TElStream ASourceStream, TElStream ADestStream, long Count)
	{
		// The licence check runs before any stream is touched and throws EElLicenseError when the
		// key does not enable this package.
		SBUtils.checkLicenseKey();
		if (!SBUtils.swSPackageIncluded(2))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. "
			    + "Please check if you have a license for the components that you are trying to use.");
		internalEncrypt(ASourceStream, ADestStream, Count);
	}

	/**
	 * The work of encrypt behind the licence check.
	 */
	final void internalEncrypt(TElStream ASourceStream, TElStream ADestStream, long Count)
	{
		int Mask;
		String Trimmed;

		Mask = 0;
		if (1 - (SBUtils.getTimeLen() & 0xffffffffL) != 0)
			SBPGPUtils.tickCounter();
		// Enveloping and encryption are always set; compression, integrity protection and armor
		// depend on the settings. For example, Compress, Armor and new features give
		// 0x01|0x02|0x04|0x10|0x400, which is 0x417.
		Mask = 0x01 | 0x04;
		if (FCompress)
			Mask |= 0x02;
		if (FUseNewFeatures)
			Mask |= 0x400;
		if (FArmor)
		{
			Mask |= 0x10;
			Trimmed = SBStrUtils.stringTrim(FArmorBoundary);
			// A blank or null boundary becomes the message label, and a boundary that is set is
			// kept.
			if ((Trimmed == null) || (Trimmed.length() == 0))
				FArmorBoundary = "PGP MESSAGE";
		}
		// A non-zero Count wins; otherwise the budget is the rest of the source, or -1 when the
		// length is undefined.
		if (Count != 0)
			FBytesLeft = Count;
		else
		{
			if (!FUndefInputLength)
				FBytesLeft = SBStreams.streamSize(ASourceStream) - SBStreams.streamPosition(ASourceStream);
			else
				FBytesLeft = -1;
		}
		createStreamSequence(Mask);
		processStreamSequence(ASourceStream, ADestStream);
	}

	public final void sign(TElStream ASourceStream, TElStream ADestStream, boolean Detached, long Count)
	{
		SBUtils.checkLicenseKey();
		if (!SBUtils.swSPackageIncluded(2))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. "
			    + "Please check if you have a license for the components that you are trying to use.");
		internalSign(ASourceStream, ADestStream, Detached, Count);
	}

	/**
	 * The work of sign behind the licence check.
	 */
	final void internalSign(TElStream ASourceStream, TElStream ADestStream, boolean Detached, long Count)
	{
		int Mask;
		TElStream TmpStream;
		TElStream InputStream;
		long OldPos;
		int index;
		String Trimmed;

		Mask = 0;
		TmpStream = null;
		InputStream = null;
		OldPos = 0;
		index = 0;

		// Without a signing keyring nothing is read, and a writer exception is thrown.
		if (FSigningKeys != null)
		{
			if (1 - (SBUtils.getTimeLen() & 0xffffffffL) != 0)
				SBPGPUtils.tickCounter();
			try
			{
				if (!Detached)
				{
					// Ordinal 0 buffers: the hash pass copies the input into a temporary stream,
					// whose starting position is remembered. Otherwise the source's own position
					// is remembered for a rewind.
					if (FSignBufferingMethod.fpcOrdinal() != 0)
					{
						TmpStream = null;
						OldPos = SBStreams.streamPosition(ASourceStream);
					}
					else
					{
						TmpStream = createTemporaryStream();
						OldPos = SBStreams.streamPosition(TmpStream);
					}
					// The hash pass must finish before calculateSignatures, which clones the
					// finalized contexts.
					calculateHash(ASourceStream, TmpStream, Count);
					calculateSignatures();
					// Ordinal 1 re-reads the source; any other ordinal re-reads TmpStream.
					if (FSignBufferingMethod.fpcOrdinal() != 1)
						InputStream = TmpStream;
					else
						InputStream = ASourceStream;
					// Rewinding to OldPos makes the second pass read the same bytes that were
					// hashed.
					SBStreams.setStreamPosition(InputStream, OldPos);
					// The budget is recomputed against the stream being re-read. For example, 800
					// bytes copied into an empty temporary stream give size 800 minus position 0.
					if (Count != 0)
						FBytesLeft = Count;
					else
					{
						if (!FUndefInputLength)
							FBytesLeft = SBStreams.streamSize(InputStream) - SBStreams.streamPosition(InputStream);
						else
							FBytesLeft = -1;
					}
					// The mask sets enveloping and signatures, plus compression and armor by
					// setting, with no encryption.
					Mask = 0x01 | 0x08;
					if (FCompress)
						Mask |= 0x02;
					if (FArmor)
					{
						Mask |= 0x10;
						Trimmed = SBStrUtils.stringTrim(FArmorBoundary);
						if ((Trimmed == null) || (Trimmed.length() == 0))
							FArmorBoundary = "PGP MESSAGE";
					}
					createStreamSequence(Mask);
					processStreamSequence(InputStream, ADestStream);
				}
				else
				{
					// In detached mode the input is only hashed, and nothing is copied, since the
					// data itself is not written.
					calculateHash(ASourceStream, null, Count);
					calculateSignatures();
					// With no enabled signing key there is nothing to write, so this is an error.
					if (FSignatures.getCount() == 0)
						throw new EElPGPWriterException("No secret keys");
					// Unarmored output is the raw signature packets written back to back.
					if (!FArmor)
					{
						for (index = 0; index <= FSignatures.getCount() - 1; index++)
							((TElPGPSignature)FSignatures.getItem(index)).saveToStream(ADestStream);
					}
					else
					{
						// For armored output, signatures are serialized into an owned memory
						// stream, which then passes through an armor-only chain labelled as a
						// signature unless a boundary is set.
						Trimmed = SBStrUtils.stringTrim(FArmorBoundary);
						if ((Trimmed == null) || (Trimmed.length() == 0))
							FArmorBoundary = "PGP SIGNATURE";
						createStreamSequence(0x10);
						FTempStream = new TElMemoryStream();
						TSBBoolean.assign(true).fpcDeepCopy(FDestroyTempStream);
						for (index = 0; index <= FSignatures.getCount() - 1; index++)
							((TElPGPSignature)FSignatures.getItem(index)).saveToStream(FTempStream);
						SBStreams.setStreamPosition(FTempStream, 0);
						FBytesLeft = SBStreams.streamSize(FTempStream);
						processStreamSequence(FTempStream, ADestStream);
					}
				}
			}
			finally
			{
				// A temporary stream the writer owns is freed; one the handler keeps is emptied
				// and rewound for reuse.
				if (FTempStream != null)
				{
					if (!TSBBoolean.assign(FDestroyTempStream))
					{
						FTempStream.setLength(0);
						FTempStream.setPosition(0);
					}
					else
					{
						{
							Object[] holder = new Object[1];
							holder[0] = FTempStream;
							SBUtils.freeAndNil(holder);
							FTempStream = (TElStream)holder[0];
						}
					}
				}
				// Signatures are released after every sign attempt, whether it succeeded or not.
				clearSignatures();
			}
		}
		else
			throw new EElPGPWriterException("Keyring property is not assigned");
	}

	public final void encryptAndSign(TElStream ASourceStream, TElStream ADestStream, long Count)
	{
		SBUtils.checkLicenseKey();
		if (!SBUtils.swSPackageIncluded(2))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. "
			    + "Please check if you have a license for the components that you are trying to use.");
		internalEncryptAndSign(ASourceStream, ADestStream, Count);
	}

	/**
	 * The work of encryptAndSign behind the licence check.
	 */
	final void internalEncryptAndSign(TElStream ASourceStream, TElStream ADestStream, long Count)
	{
		int Mask;
		TElStream TmpStream;
		TElStream InputStream;
		long OldPos;
		String Trimmed;

		Mask = 0;
		TmpStream = null;
		InputStream = null;
		OldPos = 0;

		if (FSigningKeys != null)
		{
			if (1 - (SBUtils.getTimeLen() & 0xffffffffL) != 0)
				SBPGPUtils.tickCounter();
			// The budget is computed before hashing and passed to calculateHash by value, so
			// FBytesLeft is unchanged when the chain starts. Hashing and the later chain therefore
			// read the same count; for example, 800 bytes are hashed, the stream is rewound, and
			// 800 are fed to the chain.
			if (Count != 0)
				FBytesLeft = Count;
			else
			{
				if (!FUndefInputLength)
					FBytesLeft = SBStreams.streamSize(ASourceStream) - SBStreams.streamPosition(ASourceStream);
				else
					FBytesLeft = -1;
			}
			try
			{
				// The same buffering choice as in internalSign: ordinal 0 copies into a temporary
				// stream, and other ordinals remember the source position.
				if (FSignBufferingMethod.fpcOrdinal() != 0)
				{
					TmpStream = null;
					OldPos = SBStreams.streamPosition(ASourceStream);
				}
				else
				{
					TmpStream = createTemporaryStream();
					OldPos = TmpStream.getPosition();
				}
				calculateHash(ASourceStream, TmpStream, FBytesLeft);
				calculateSignatures();
				// Ordinal 1 re-reads the source; other ordinals re-read the temporary copy.
				if (FSignBufferingMethod.fpcOrdinal() != 1)
					InputStream = TmpStream;
				else
					InputStream = ASourceStream;
				SBStreams.setStreamPosition(InputStream, OldPos);
				// Enveloping, encryption and signatures are always set; integrity protection,
				// compression and armor depend on the settings.
				Mask = 0x01 | 0x04 | 0x08;
				if (FUseNewFeatures)
					Mask |= 0x400;
				if (FCompress)
					Mask |= 0x02;
				if (FArmor)
				{
					Mask |= 0x10;
					Trimmed = SBStrUtils.stringTrim(FArmorBoundary);
					if ((Trimmed == null) || (Trimmed.length() == 0))
						FArmorBoundary = "PGP MESSAGE";
				}
				createStreamSequence(Mask);
				processStreamSequence(InputStream, ADestStream);
			}
			finally
			{
				// A temporary stream the writer owns is freed; a kept one is emptied and rewound.
				if (FTempStream != null)
				{
					if (!TSBBoolean.assign(FDestroyTempStream))
					{
						FTempStream.setLength(0);
						FTempStream.setPosition(0);
					}
					else
					{
						{
							Object[] holder = new Object[1];
							holder[0] = FTempStream;
							SBUtils.freeAndNil(holder);
							FTempStream = (TElStream)holder[0];
						}
					}
				}
				clearSignatures();
			}
		}
		else
			throw new EElPGPWriterException("Keyring property is not assigned");
	}

	public final void clearTextSign(TElStream ASourceStream, TElStream ADestStream, long Count)
	{
		SBUtils.checkLicenseKey();
		if (!SBUtils.swSPackageIncluded(2))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. "
			    + "Please check if you have a license for the components that you are trying to use.");
		internalClearTextSign(ASourceStream, ADestStream, Count);
	}

	/**
	 * The work of clearTextSign behind the licence check.
	 */
	final void internalClearTextSign(TElStream ASourceStream, TElStream ADestStream, long Count)
	{
		if (1 - (SBUtils.getTimeLen() & 0xffffffffL) != 0)
			SBPGPUtils.tickCounter();
		// The same budget rule applies: Count, then the rest of the source, then -1 for an
		// undefined length.
		if (Count != 0)
			FBytesLeft = Count;
		else
		{
			if (!FUndefInputLength)
				FBytesLeft = SBStreams.streamSize(ASourceStream) - SBStreams.streamPosition(ASourceStream);
			else
				FBytesLeft = -1;
		}
		// No hash pass or calculateSignatures runs here; the chain is a single signing stream
		// holding FSigningKeys and the passphrase callback.
		createStreamSequence(0x20);
		processStreamSequence(ASourceStream, ADestStream);
	}

	public final void encryptFiles(TElStringList SourceFileNames, ArrayList SourceStreams, String ADestFileName, TElStream ADestStream)
	{
		TSBBoolean DisposeStream = new TSBBoolean();

		String OutName;
		String FSaveFilename;
		TElStream InStream;
		TElStream OutStream;
		TElVFSOutputFileStream VFSStream;
		int errcode;
		TElCustomFileSystemAdapter FSAdapter;

		OutName = "";
		FSaveFilename = "";
		InStream = null;
		OutStream = null;
		VFSStream = null;
		errcode = 0;

		FSAdapter = currentFSAdapter();
		VFSStream = new TElVFSOutputFileStream();
		// An empty destination name is rejected before any input is packed.
		if (!SBStrUtils.stringIsEmpty(ADestFileName))
		{
			// Inputs are first packed into one tar stream; DisposeStream decides whether it is
			// freed at the end.
			InStream = packFilesToTar(SourceFileNames, SourceStreams, DisposeStream);
			try
			{
				// Without a destination stream, the named file is opened through the adapter and
				// its base name is used; with one, the name is used as given.
				if (ADestStream == null)
				{
					errcode = FSAdapter.getFileStream(ADestFileName, 4, TSBFileShareMode.ssmDenyWrite, VFSStream);
					if (errcode != 0)
						SBCustomFSAdapter.raiseVFSAdapterError(errcode, ADestFileName);
					OutStream = VFSStream.Stream;
					OutName = SBStrUtils.sbExtractFileName(ADestFileName);
				}
				else
				{
					OutStream = ADestStream;
					OutName = ADestFileName;
				}
				try
				{
					// FFilename is swapped for the output name with a .tar extension while encrypt
					// runs, then put back.
					FSaveFilename = FFilename;
					FFilename = SBStrUtils.replaceExt(OutName, ".tar");
					encrypt(InStream, OutStream, 0);
					FFilename = FSaveFilename;
				}
				finally
				{
					{
						String[] barrVar = new String[1];
						barrVar[0] = FSaveFilename;
						SBUtils.releaseString(barrVar);
						FSaveFilename = barrVar[0];
					}
					{
						String[] barrVar = new String[1];
						barrVar[0] = OutName;
						SBUtils.releaseString(barrVar);
						OutName = barrVar[0];
					}
					// Only a stream opened here is freed; a caller's ADestStream stays open.
					if (ADestStream == null)
					{
						{
							Object[] holder = new Object[1];
							holder[0] = OutStream;
							SBUtils.freeAndNil(holder);
							OutStream = (TElStream)holder[0];
						}
					}
				}
			}
			finally
			{
				// The tar stream is freed only when packFilesToTar marked it for disposal.
				if (TSBBoolean.assign(DisposeStream))
				{
                    {
					    Object[] holder = new Object[1];
					    holder[0] = InStream;
					    SBUtils.freeAndNil(holder);
					    InStream = (TElStream)holder[0];
				    }
                }
			}
		}
		else
			throw new EElPGPWriterException("The output stream must have some name");
	}

	public final void signFiles(TElStringList SourceFileNames, ArrayList SourceStreams, String ADestFileName, TElStream ADestStream)
	{
		TSBBoolean DisposeStream = new TSBBoolean();

		String OutName;
		String FSaveFilename;
		TElStream InStream;
		TElStream OutStream;

		OutName = "";
		FSaveFilename = "";
		InStream = null;
		OutStream = null;

		// An empty destination name is rejected before any input is packed.
		if (!SBStrUtils.stringIsEmpty(ADestFileName))
		{
			InStream = packFilesToTar(SourceFileNames, SourceStreams, DisposeStream);
			try
			{
				if (ADestStream == null)
				{
					// Here the file is opened directly as a TElFileStream, not through the
					// adapter.
					OutStream = new TElFileStream(ADestFileName, "rw", false);
					OutName = SBStrUtils.sbExtractFileName(ADestFileName);
				}
				else
				{
					OutStream = ADestStream;
					OutName = ADestFileName;
				}
				try
				{
					FSaveFilename = FFilename;
					FFilename = SBStrUtils.replaceExt(OutName, ".tar");
					// Not detached, so the signed tar data is enveloped into the output.
					sign(InStream, OutStream, false, 0);
					FFilename = FSaveFilename;
				}
				finally
				{
					{
						String[] barrVar = new String[1];
						barrVar[0] = FSaveFilename;
						SBUtils.releaseString(barrVar);
						FSaveFilename = barrVar[0];
					}
					{
						String[] barrVar = new String[1];
						barrVar[0] = OutName;
						SBUtils.releaseString(barrVar);
						OutName = barrVar[0];
					}
					// Only a stream opened here is freed; a caller's stream stays open.
					if (ADestStream == null)
					{
						{
							Object[] holder = new Object[1];
							holder[0] = OutStream;
							SBUtils.freeAndNil(holder);
							OutStream = (TElStream)holder[0];
						}
					}
				}
			}
			finally
			{
				if (TSBBoolean.assign(DisposeStream))
				{
					{
						Object[] holder = new Object[1];
						holder[0] = InStream;
						SBUtils.freeAndNil(holder);
						InStream = (TElStream)holder[0];
					}
				}
			}
		}
		else
			throw new EElPGPWriterException("The output stream must have some name");
	}

	public final void encryptAndSignFiles(TElStringList SourceFileNames, ArrayList SourceStreams, String ADestFileName, TElStream ADestStream)
	{
		TSBBoolean DisposeStream = new TSBBoolean();

		String OutName;
		String FSaveFilename;
		TElStream InStream;
		TElStream OutStream;

		OutName = "";
		FSaveFilename = "";
		InStream = null;
		OutStream = null;

		// An empty destination name is rejected before any input is packed.
		if (!SBStrUtils.stringIsEmpty(ADestFileName))
		{
			InStream = packFilesToTar(SourceFileNames, SourceStreams, DisposeStream);
			try
			{
				if (ADestStream == null)
				{
					// As in signFiles, the file is opened directly, bypassing the adapter.
					OutStream = new TElFileStream(ADestFileName, "rw", false);
					OutName = SBStrUtils.sbExtractFileName(ADestFileName);
				}
				else
				{
					OutStream = ADestStream;
					OutName = ADestFileName;
				}
				try
				{
					FSaveFilename = FFilename;
					FFilename = SBStrUtils.replaceExt(OutName, ".tar");
					// The chain for this call encrypts and signs the tar data under the temporary
					// .tar literal name.
					encryptAndSign(InStream, OutStream, 0);
					FFilename = FSaveFilename;
				}
				finally
				{
					{
						String[] barrVar = new String[1];
						barrVar[0] = OutName;
						SBUtils.releaseString(barrVar);
						OutName = barrVar[0];
					}
					{
						String[] barrVar = new String[1];
						barrVar[0] = FSaveFilename;
						SBUtils.releaseString(barrVar);
						FSaveFilename = barrVar[0];
					}
					if (ADestStream == null)
					{
						{
							Object[] holder = new Object[1];
							holder[0] = OutStream;
							SBUtils.freeAndNil(holder);
							OutStream = (TElStream)holder[0];
						}
					}
				}
			}
			finally
			{
				// The tar stream is freed only when packFilesToTar marked it for disposal.
				if (TSBBoolean.assign(DisposeStream))
				{
					{
						Object[] holder = new Object[1];
						holder[0] = InStream;
						SBUtils.freeAndNil(holder);
						InStream = (TElStream)holder[0];
					}
				}
			}
		}
		else
			throw new EElPGPWriterException("The output stream must have some name");
	}

	public Date getTimestamp()
	{
		Date result;
		result = FTimestamp;
		return result;
	}

	public void setTimestamp(Date __fpc_newval__)
	{
		FTimestamp = __fpc_newval__;
	}

	public boolean getArmor()
	{
		boolean result;
		result = FArmor;
		return result;
	}

	public void setArmor(boolean __fpc_newval__)
	{
		FArmor = __fpc_newval__;
	}

	public TSBPGPEncryptionType getEncryptionType()
	{
		TSBPGPEncryptionType result;
		result = FEncryptionType;
		return result;
	}

	public void setEncryptionType(TSBPGPEncryptionType __fpc_newval__)
	{
		FEncryptionType = __fpc_newval__;
	}

	public boolean getCompress()
	{
		boolean result;
		result = FCompress;
		return result;
	}

	public void setCompress(boolean __fpc_newval__)
	{
		FCompress = __fpc_newval__;
	}

	public int getCompressionAlgorithm()
	{
		int result;
		result = FCompressionAlgorithm;
		return result;
	}

	public void setCompressionAlgorithm(int __fpc_newval__)
	{
		FCompressionAlgorithm = __fpc_newval__;
	}

	public int getCompressionLevel()
	{
		int result;
		result = FCompressionLevel;
		return result;
	}

	public String getArmorBoundary()
	{
		String result;
		result = FArmorBoundary;
		return result;
	}

	public void setArmorBoundary(String __fpc_newval__)
	{
		FArmorBoundary = __fpc_newval__;
	}

	public TElStringList getArmorHeaders()
	{
		TElStringList result;
		// The live list is returned; its contents are copied into the streams when the next chain
		// is built.
		result = FArmorHeaders;
		return result;
	}

	public String getFilename()
	{
		String result;
		result = FFilename;
		return result;
	}

	public void setFilename(String __fpc_newval__)
	{
		FFilename = __fpc_newval__;
	}

	public TElPGPKeyring getSigningKeys()
	{
		TElPGPKeyring result;
		result = FSigningKeys;
		return result;
	}

	public TElPGPKeyring getEncryptingKeys()
	{
		TElPGPKeyring result;
		result = FEncryptingKeys;
		return result;
	}

	public int getHashAlgorithm()
	{
		int result;
		result = FHashAlgorithm;
		return result;
	}

	public void setHashAlgorithm(int __fpc_newval__)
	{
		FHashAlgorithm = __fpc_newval__;
	}

	public TElStringList getPassphrases()
	{
		TElStringList result;
		// The live list is returned; it is read when an encrypting stream is built with encryption
		// type ordinal 1 or 2.
		result = FPassphrases;
		return result;
	}

	public TSBPGPProtectionType getProtection()
	{
		TSBPGPProtectionType result;
		result = FProtection;
		return result;
	}

	public void setProtection(TSBPGPProtectionType __fpc_newval__)
	{
		FProtection = __fpc_newval__;
	}

	public int getSymmetricKeyAlgorithm()
	{
		int result;
		result = FSymmetricKeyAlgorithm;
		return result;
	}

	public void setSymmetricKeyAlgorithm(int __fpc_newval__)
	{
		FSymmetricKeyAlgorithm = __fpc_newval__;
	}

	public TSBPGPSignBufferingMethod getSignBufferingMethod()
	{
		TSBPGPSignBufferingMethod result;
		result = FSignBufferingMethod;
		return result;
	}

	public void setSignBufferingMethod(TSBPGPSignBufferingMethod __fpc_newval__)
	{
		FSignBufferingMethod = __fpc_newval__;
	}

	public boolean getUseOldPackets()
	{
		boolean result;
		result = FUseOldPackets;
		return result;
	}

	public void setUseOldPackets(boolean __fpc_newval__)
	{
		FUseOldPackets = __fpc_newval__;
	}

	public boolean getUseNewFeatures()
	{
		boolean result;
		result = FUseNewFeatures;
		return result;
	}

	public void setUseNewFeatures(boolean __fpc_newval__)
	{
		FUseNewFeatures = __fpc_newval__;
	}

	public boolean getInputIsText()
	{
		boolean result;
		result = FInputIsText;
		return result;
	}

	public void setInputIsText(boolean __fpc_newval__)
	{
		FInputIsText = __fpc_newval__;
	}

	public boolean getTextCompatibilityMode()
	{
		boolean result;
		result = FTextCompatibilityMode;
		return result;
	}

	public void setTextCompatibilityMode(boolean __fpc_newval__)
	{
		FTextCompatibilityMode = __fpc_newval__;
	}

	public boolean getUndefInputLength()
	{
		boolean result;
		result = FUndefInputLength;
		return result;
	}

	public void setUndefInputLength(boolean __fpc_newval__)
	{
		FUndefInputLength = __fpc_newval__;
	}

	public boolean getPreserveFilePaths()
	{
		boolean result;
		result = FPreserveFilePaths;
		return result;
	}

	public void setPreserveFilePaths(boolean __fpc_newval__)
	{
		FPreserveFilePaths = __fpc_newval__;
	}

	public TElCustomFileSystemAdapter getFileSystemAdapter()
	{
		TElCustomFileSystemAdapter result;
		result = FFileSystemAdapter;
		return result;
	}

	public TSBPGPKeyPassphraseEvent getOnKeyPassphrase()
	{
		TSBPGPKeyPassphraseEvent result = new TSBPGPKeyPassphraseEvent();
		FOnKeyPassphrase.fpcDeepCopy(result);
		return result;
	}
	
	public void setOnKeyPassphrase(TSBPGPKeyPassphraseEvent __fpc_newval__)
	{
		__fpc_newval__.fpcDeepCopy(FOnKeyPassphrase);
	}
	
	public TSBPGPProgressEvent getOnProgress()
	{
		TSBPGPProgressEvent result = new TSBPGPProgressEvent();
		FOnProgress.fpcDeepCopy(result);
		return result;
	}
	
	public void setOnProgress(TSBPGPProgressEvent __fpc_newval__)
	{
		__fpc_newval__.fpcDeepCopy(FOnProgress);
	}
	
	public TSBPGPTemporaryStreamEvent getOnTemporaryStream()
	{
		TSBPGPTemporaryStreamEvent result = new TSBPGPTemporaryStreamEvent();
		FOnTemporaryStream.fpcDeepCopy(result);
		return result;
	}
	
	public void setOnTemporaryStream(TSBPGPTemporaryStreamEvent __fpc_newval__)
	{
		__fpc_newval__.fpcDeepCopy(FOnTemporaryStream);
	}

	/**
	 * Called once from the static initializer; it has an empty body.
	 */
	public static void fpc_init_typed_consts_helper()
	{
	}

	// Rethrows any throwable, checked ones included, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T)thrown;
	}
}
