/*
 * Decrypts OpenPGP data and verifies its signatures by pushing the input through a chain of
 * processing units. Each unit reports the kind of stream it found, and this reader then wires in
 * keyrings and callbacks and appends another unit for any nested content. synchronize feeds up to
 * 64 KiB per step from FSourceStream into the first unit and passes each unit's output to the
 * next. The last, atomic unit writes into FDestStream, which the info callbacks pick from
 * OutputStream, the output events, OutputFile or a temporary buffer for .tar archives. Hash
 * algorithms reported during streaming are collected into three hashing pools, and each collected
 * signature is then checked against VerifyingKeys and reported through OnSigned and OnSignatures.
 * verifyDetached skips the chain: it parses the signature packets first, hashes the document
 * directly and reports results the same way.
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
import ObnoRix.Base.TElFileTarHeaderLow;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElTarReaderLow;
import ObnoRix.Base.TElVFSOutputFileStream;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBFileShareMode;
import ObnoRix.Base.TSBString;

import java.util.Date;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Simplifies interaction with PGP streams and archives.
 */
public class TElPGPReader extends TSBBaseObject 
{
	/**
	 * The handler holders are created empty in the constructor, and each invoke call shown here is
	 * guarded by a check of method.code, so an unset handler is just skipped.
	 */
	TSBPGPArmoredEvent FOnArmored;
	TNotifyEvent FOnCompressed;
	TSBPGPEncryptedEvent FOnEncrypted;
	TSBPGPCreateOutputStreamEvent FOnCreateOutputStream;
	TSBPGPRequestOutputFileEvent FOnRequestOutputFile;
	TSBPGPSignedEvent FOnSigned;
	TSBPGPProgressEvent FOnProgress;
	TSBPGPPassphraseEvent FOnPassphrase;
	TSBPGPKeyPassphraseEvent FOnKeyPassphrase;
	TSBPGPSignaturesEvent FOnSignatures;
	TSBPGPFileExtractionStartEvent FOnFileExtractionStart;
	TSBPGPMultipleFilesFoundEvent FOnMultipleFilesFound;
	TSBPGPTemporaryStreamEvent FOnTemporaryStream;
	/**
	 * Units in data order: index 0 receives the raw input and each later unit receives the
	 * previous unit's output. processingUnitNewStream appends units and clearProcessingUnits frees
	 * them.
	 */
	ArrayList FProcessingUnits;
	/**
	 * Holds TElPGPSignature objects gathered from the processing units or parsed from a detached
	 * signature stream; clearSignatures frees them before emptying the list.
	 */
	ArrayList FSignatures;
	/**
	 * Output stream set by the caller. For stream input it takes precedence over
	 * OnCreateOutputStream, and FFreeOnExit is set false whenever it is used, so the reader never
	 * frees it.
	 */
	TElStream FOutputStream;
	/**
	 * Processed plus skipped length of the first unit, stored when a decryption run reaches
	 * completion.
	 */
	long FProcessedLength;
	/**
	 * Stays -1 unless a decrypting stream starts; streamProcessingStart sets it from that stream.
	 */
	int FEncryptionAlgorithm;
	int FCompressionAlgorithm;
	TSBPGPProtectionType FProtection;
	TElPGPKeyring FDecryptingKeys;
	TElPGPKeyring FVerifyingKeys;
	/**
	 * Hash contexts for binary signatures (this pool), text signatures in normal mode, and text
	 * signatures in compatibility mode (setCompMode true). A text signature that does not verify
	 * with the second pool is tried again with the third.
	 */
	TElPGPHashingPool FHashingPool;
	TElPGPHashingPool FTextHashingPool;
	TElPGPHashingPool FBuggyTextHashingPool;
	/**
	 * When non-empty, this value answers symmetric passphrase requests and OnPassphrase is not
	 * fired.
	 */
	String FPassphrase;
	TSBString FKeyPassphrase;
	/**
	 * Adapter set by the caller. The reader creates and frees FDefaultFSAdapter itself, and
	 * currentFSAdapter prefers this field when it is set.
	 */
	TElCustomFileSystemAdapter FFileSystemAdapter;
	TElCustomFileSystemAdapter FDefaultFSAdapter;
	/**
	 * This value and the strategy below are copied into each unit when the unit is created, so a
	 * change made during a run affects only units created afterwards.
	 */
	boolean FIgnoreDataPacketLengths;
	TSBPGPMemoryConsumptionStrategy FMemoryConsumptionStrategy;
	TSBString FOutputFile;
	/**
	 * True only while decryptAndVerifyFile or verifyDetachedFile is running. It switches output
	 * selection from output streams to output file names.
	 */
	boolean FFileInput;
	/**
	 * When true and a zero count is passed, the input is read until a read returns 0 bytes,
	 * instead of up to size minus position.
	 */
	boolean FUndefInputLength;
	boolean FOutputFileOpened;
	protected TElStream FSourceStream;
	/**
	 * Bytes still to be read from FSourceStream by synchronize, or -1 when the input length is
	 * undefined.
	 */
	protected long FBytesLeft;
	/**
	 * Total bytes read so far; it is reported as the progress position when the length is
	 * undefined.
	 */
	long FTotalRead;
	/**
	 * Destination for the atomic last unit's output, chosen in the callbacks.
	 * internalDecryptAndVerify frees it at the end only when FFreeOnExit is true.
	 */
	protected TElStream FDestStream;
	/**
	 * True when the payload is buffered as a .tar archive that is split into separate entries
	 * after the chain finishes.
	 */
	protected boolean FIsTarArchive;
	protected TSBBoolean FFreeOnExit;

	/**
	 *  Generates a new instance of TElPGPReader
	 */
	public TElPGPReader()
	{
		// Delegates with a null owner; the other constructor does not store AOwner.
		this(null);
	}

	/**
	 * A processing unit calls this once it knows the kind of stream at its input. Atomic is set
	 * true only for unenveloping and cleartext-verifying streams, whose output leaves the chain.
	 * Every other stream type gets a new unit appended to take its output. No info callback is
	 * attached to cleartext-verifying streams here, so their destination is chosen right in this
	 * method.
	 */
	final void processingUnitNewStream(TObject Sender, TElPGPStream Stream, TSBBoolean Atomic)
	{
		TElPGPCreateStreamEventParams Params;
		

		Params = null;
		if ((Stream instanceof TElPGPUnenvelopingStream) || (Stream instanceof TElPGPClearTextVerifyingStream))
			TSBBoolean.assign( true ).fpcDeepCopy( Atomic );
		else
			TSBBoolean.assign( false ).fpcDeepCopy( Atomic );

		// Decrypting streams get the decryption keyring, and their passphrase, key ID and start
		// notifications are bound by method name back to this reader.
		if (Stream instanceof TElPGPDecryptingStream) {
			( ( TElPGPDecryptingStream )Stream ).setKeyring( FDecryptingKeys );
			( ( TElPGPDecryptingStream )Stream ).setOnPassphrase( new TSBPGPPassphraseEvent( this, "streamPassphrase", new Class[]{ TObject.class, TSBString.class, TSBBoolean.class } ) );
			( ( TElPGPDecryptingStream )Stream ).setOnKeyPassphrase( new TSBPGPKeyPassphraseEvent( this, "streamKeyPassphrase", new Class[]{ TObject.class, TElPGPCustomSecretKey.class, TSBString.class, TSBBoolean.class } ) );
			( ( TElPGPDecryptingStream )Stream ).setOnKeyIDs( new TSBPGPKeyIDsEvent( this, "streamKeyIDs", new Class[]{ TObject.class, byte[][].class } ) );
			( ( TElPGPDecryptingStream )Stream ).setOnDecryptionStart( new TNotifyEvent( this, "streamProcessingStart", new Class[]{ TObject.class } ) );
		}
		else if (Stream instanceof TElPGPUnenvelopingStream) {
			( ( TElPGPUnenvelopingStream )Stream ).setHashingPool(FHashingPool);
			( ( TElPGPUnenvelopingStream )Stream ).setTextHashingPool(FTextHashingPool);
			( ( TElPGPUnenvelopingStream )Stream ).setBuggyTextHashingPool(FBuggyTextHashingPool);
			( ( TElPGPUnenvelopingStream )Stream ).setOnInfo( new TNotifyEvent( this, "unenvelopingStreamInfo", new Class[]{ TObject.class } ) );
		}
		else if (Stream instanceof TElPGPDearmoringStream) {
			( ( TElPGPDearmoringStream )Stream ).setOnInfo( new TNotifyEvent( this, "streamInfo", new Class[]{ TObject.class } ) );
		}
		else if (Stream instanceof TElPGPClearTextVerifyingStream) {
			( ( TElPGPClearTextVerifyingStream )Stream ).setOnKeyIDs( new TSBPGPKeyIDsEvent( this, "streamKeyIDs", new Class[]{ TObject.class, byte[][].class } ) );
			( ( TElPGPClearTextVerifyingStream )Stream ).setOnSignatures( new TSBPGPSignaturesEvent( this, "streamSignatures", new Class[]{ TObject.class, 
					TElPGPSignature[].class, 
					TSBPGPSignatureValidity[].class } ) );
			( ( TElPGPClearTextVerifyingStream )Stream ).setKeyring(FVerifyingKeys);

			// No file name or timestamp is taken from a cleartext stream, so the output events
			// receive an empty name and a zero date.
			if (!FFileInput) {
				if (FOutputStream == null) {
					if ( FOnCreateOutputStream.method.code != null ) {
						Params = new TElPGPCreateStreamEventParams();
						try{
							( Params.Stream ) = null;
							( Params.FreeOnFinish ) = false;
							FOnCreateOutputStream.invoke( this, "", new Date(0L), Params );
							( this.FDestStream ) = Params.Stream;
							// FreeOnFinish from the handler decides whether the returned stream is
							// freed when the run ends.
							TSBBoolean.assign( Params.FreeOnFinish ).fpcDeepCopy( this.FFreeOnExit );
						}
						finally {
						Object[] os = new Object[1];
						os[0] = ( Params );
						// Params is freed even if the handler throws; only its Stream reference
						// survives, in FDestStream.
						SBUtils.freeAndNil( os );
						( Params ) = ( TElPGPCreateStreamEventParams )os[0];
						}
					}
				}
				else {
					( this.FDestStream ) = FOutputStream;
					// A caller-supplied OutputStream is never freed by the reader.
					TSBBoolean.assign( false ).fpcDeepCopy( FFreeOnExit );
				}
				if ( FOnFileExtractionStart.method.code != null ) {
					FOnFileExtractionStart.invoke( this, "", SBUtils.dateTimeFromOADate( 0 ) );
				}
			}
			else {
				// In file mode an empty OutputFile is first offered to OnRequestOutputFile. If it
				// is still empty afterwards, FDestStream stays null and synchronize reads the
				// output but discards it.
				if ( ( SBStrUtils.sbLength(FOutputFile) == 0 ) && ( FOnRequestOutputFile.method.code != null ) ) {
					FOnRequestOutputFile.invoke( this, "", SBUtils.dateTimeFromOADate( 0 ), FOutputFile );
				}
				// The file is opened with mode "rw" and the reader owns it, so it is freed at the
				// end of the run.
				if ( ( SBStrUtils.sbLength(FOutputFile) > 0 ) ) {
					( this.FDestStream ) = new TElFileStream( TSBString.assign( FOutputFile ), "rw", false);
					TSBBoolean.assign( true ).fpcDeepCopy( FFreeOnExit );
				}
				if ( FOnFileExtractionStart.method.code != null ) {
					FOnFileExtractionStart.invoke( this, "",  new Date(0) );
				}
			}
		}
		else if (Stream instanceof TElPGPDecompressingStream) {
			( ( TElPGPDecompressingStream )Stream ).setOnDecompressionStart( new TNotifyEvent( this, "streamProcessingStart", new Class[]{ TObject.class } ) );
			( FCompressionAlgorithm ) = ( ( TElPGPDecompressingStream )Stream ).getAlgorithm();
			// The algorithm is stored before OnCompressed fires, so the handler can already read
			// it through getCompressionAlgorithm.
			if ( FOnCompressed.method.code != null ) {
				FOnCompressed.invoke( this );
			}
		}
		// A non-atomic stream produces data that needs a further parsing stage, so a fresh unit is
		// appended at the end of the chain for synchronize and processingUnitFinish to feed.
		if (TSBBoolean.not( Atomic ))
			FProcessingUnits.add( createProcessingUnit() );
	}

	/**
	 * Runs when a unit's input is complete. The sender's remaining output is drained in 64 KiB
	 * reads into the next unit until a read returns 0, and then the next unit is finalized, so
	 * completion passes down the chain. A sender that is not in the list, or that is the last
	 * unit, is ignored because nothing follows it.
	 */
	final void processingUnitFinish(TObject Sender)
	{
		int Read;
		int Index;
		byte[] Buf;
		

		Buf = new byte[0];
		Read = 0;
		Index = FProcessingUnits.indexOf( Sender );

		if (Index < 0) return;
		// Count - 1 <= Index means the sender is the last unit; for example, with 3 units, Index 2
		// returns here.
		if (FProcessingUnits.getCount() - 1 <= Index) return;

		Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[65536], false,  true );
		try {
			// The final zero-byte read is still passed on as an empty write before the loop stops.
			do {
				byte[][] bs = new byte[1][];
				system.fpc_initialize_array_dynarr(bs, 0);
				byte[][] bs1 = bs;
				bs1[0] = ( Buf );
				Read = (( TElPGPProcessingUnit )FProcessingUnits.getItem( Index )).read( bs1, 65536 );
				Buf = bs1[0];
				(( TElPGPProcessingUnit )FProcessingUnits.getItem( Index + 1 )).write( Buf, 0, Read );
			}
			while (!(Read == 0));
		}
		finally {
			byte[][] bs = new byte[1][];
			system.fpc_initialize_array_dynarr(bs, 0);
			byte[][] bs1 = bs;
			bs1[0] = ( Buf );
			SBUtils.releaseArray( bs1 );
			( Buf ) = ( byte[] )bs1[0];
		}
		(( TElPGPProcessingUnit )FProcessingUnits.getItem( Index + 1 )).nFinalize();
	}

	final void processingUnitSignature(TObject Sender, TElPGPSignatureEntity Sig)
	{
		// Each entity is copied into a new TElPGPSignature that FSignatures owns. Checking waits
		// until internalDecryptAndVerify has run the whole chain and the hashes are complete.
		FSignatures.add( new TElPGPSignature( Sig ) );
	}

	/**
	 * Registers hash algorithms so the data can be hashed while it streams through. Signature
	 * class 0 feeds the binary pool. Class 1 feeds both text pools, one in normal mode and one in
	 * compatibility mode. Any other class adds nothing, so such a signature later finds no context
	 * and reports svUnknownAlgorithm, unless another signature registered the same algorithm.
	 */
	final void processingUnitHashAlgorithm(TObject Sender, int HashAlg, int SigClass)
	{
		switch ( SigClass ){
		case 0: 
			FHashingPool.add(HashAlg, true);
			break;

		case 1: 
			FTextHashingPool.add(HashAlg, true);
			FTextHashingPool.setDataIsText(true);
			FTextHashingPool.setCompMode( false );
			FBuggyTextHashingPool.add(HashAlg, true);
			FBuggyTextHashingPool.setDataIsText(true);
			FBuggyTextHashingPool.setCompMode( true );
			break;
		}
	}

	/**
	 * Answers a decrypting stream's request for a secret key passphrase. A stored KeyPassphrase is
	 * copied into Passphrase without asking anyone. Otherwise OnKeyPassphrase decides, and when no
	 * handler is set Cancel is set true.
	 */
	final void streamKeyPassphrase(TObject Sender, TElPGPCustomSecretKey Key, TSBString Passphrase, TSBBoolean Cancel)
	{
		if ( SBStrUtils.sbLength( FKeyPassphrase ) <= 0 ) {
			if ( FOnKeyPassphrase.method.code != null ) {
				FOnKeyPassphrase.invoke( this, Key, Passphrase, Cancel );
			}
			else {
				TSBBoolean.assign( true ).fpcDeepCopy( Cancel );
			}
		}
		else {
			( FKeyPassphrase ).fpcDeepCopy( Passphrase );
			TSBBoolean.assign( true ).fpcDeepCopy( Cancel );
		}
	}

	final void streamPassphrase(TObject Sender, TSBString Passphrase, TSBBoolean Cancel)
	{
		// Same rule as for key passphrases, using Passphrase and OnPassphrase; a null Passphrase
		// counts as empty.
		if ((FPassphrase== null ? 0 :  FPassphrase.length() ) <= 0) {
			if ( FOnPassphrase.method.code != null ) {
				FOnPassphrase.invoke( this, Passphrase, Cancel );
			}
			else {
				TSBBoolean.assign( true ).fpcDeepCopy( Cancel );
			}
		}
		else {
			TSBString.assign( FPassphrase ).fpcDeepCopy( Passphrase );
			TSBBoolean.assign( true ).fpcDeepCopy( Cancel );
		}
	}

	final void streamInfo(TObject Sender)
	{
		// Passes the armor boundary and header lines of a dearmoring stream to OnArmored; other
		// senders are ignored.
		if ( Sender instanceof TElPGPDearmoringStream ) {
			if ( FOnArmored.method.code != null ) {
				FOnArmored.invoke( this, ( ( TElPGPDearmoringStream )Sender ).getBoundary(), ( ( TElPGPDearmoringStream )Sender ).getHeaders() );
			}
		}
	}

	/**
	 * Runs when the unenveloping stream reports its file name and timestamp, and chooses
	 * FDestStream. Stream input uses OutputStream if it is set, otherwise OnCreateOutputStream. A
	 * .tar name first asks OnMultipleFilesFound, and unless the handler clears ExtractFiles the
	 * archive is buffered for later splitting. File input writes to OutputFile or to a name from
	 * OnRequestOutputFile, and the .tar rule applies there only while OutputFile is empty.
	 */
	final void unenvelopingStreamInfo(TObject Sender)
	{
		TElPGPCreateStreamEventParams Params;
		TSBBoolean ExtractFiles = new TSBBoolean();
		boolean AllocFile;
		boolean ReportExtract;
		

		ReportExtract = false;
		Params = null;
		AllocFile = false;
		FIsTarArchive = false;
		// Extraction is the default; only an OnMultipleFilesFound handler can turn it off.
		TSBBoolean.assign( true ).fpcDeepCopy( ExtractFiles );

		if (!FFileInput) {
			ReportExtract = true;
			if (FOutputStream == null) {
				// The extension is lowercased before being compared with ".tar", so "Backup.TAR"
				// also counts as an archive. A nonzero compare result means a different extension,
				// and the data goes to a single output stream.
				if (system.fpc_unicodestr_compare_equal( SBStrUtils.lowerCase( SBStrUtils.sbExtractFileExt( ( ( TElPGPUnenvelopingStream )Sender ).getFilename() ) ), ".tar" ) != 0) {
					if ( FOnCreateOutputStream.method.code != null ) {
						Params = new TElPGPCreateStreamEventParams();
						try{
							( Params.Stream ) = null;
							( Params.FreeOnFinish ) = false;
							FOnCreateOutputStream.invoke( this, ( ( TElPGPUnenvelopingStream )Sender ).getFilename(), ( ( TElPGPUnenvelopingStream )Sender ).getTimestamp(), Params );
							( this.FDestStream ) = Params.Stream;
							TSBBoolean.assign( Params.FreeOnFinish ).fpcDeepCopy( this.FFreeOnExit );
						}
						finally {
						Object[] os = new Object[1];
						os[0] = ( Params );
						SBUtils.freeAndNil( os );
						( Params ) = ( TElPGPCreateStreamEventParams )os[0];
						}
					}
				}
				else {
					TSBBoolean.assign( true ).fpcDeepCopy( ExtractFiles );
					if ( FOnMultipleFilesFound.method.code != null ) {
						FOnMultipleFilesFound.invoke( this, ( ( TElPGPUnenvelopingStream )Sender ).getFilename(), ExtractFiles );
					}
					// When extraction is declined, the archive is written whole to one output
					// stream like any other file.
					if (!TSBBoolean.assign( ExtractFiles )) {
						if ( FOnCreateOutputStream.method.code != null ) {
							Params = new TElPGPCreateStreamEventParams();
							try{
								( Params.Stream ) = null;
								( Params.FreeOnFinish ) = false;
								FOnCreateOutputStream.invoke( this, ( ( TElPGPUnenvelopingStream )Sender ).getFilename(), ( ( TElPGPUnenvelopingStream )Sender ).getTimestamp(), Params );
								( this.FDestStream ) = Params.Stream;
								TSBBoolean.assign( Params.FreeOnFinish ).fpcDeepCopy( this.FFreeOnExit );
							}
							finally {
							Object[] os = new Object[1];
							os[0] = ( Params );
							SBUtils.freeAndNil( os );
							( Params ) = ( TElPGPCreateStreamEventParams )os[0];
							}
						}
					}
					else {
						// The archive is buffered so that TElTarReaderLow can read it from
						// position 0 after the chain finishes.
						FIsTarArchive = true;
						( this.FDestStream ) = null;
						if ( FOnTemporaryStream.method.code != null ) {
							Params = new TElPGPCreateStreamEventParams();
							try{
								( Params.Stream ) = null;
								( Params.FreeOnFinish ) = false;
								FOnTemporaryStream.invoke( this, Params );
								( this.FDestStream ) = Params.Stream;
								TSBBoolean.assign( Params.FreeOnFinish ).fpcDeepCopy( this.FFreeOnExit );
							}
							finally {
							Object[] os = new Object[1];
							os[0] = ( Params );
							SBUtils.freeAndNil( os );
							( Params ) = ( TElPGPCreateStreamEventParams )os[0];
							}
						}
						// If the handler gives no temporary stream, an in-memory buffer owned by
						// the reader is used, so the whole archive is held in memory.
						if ( FDestStream == null ) {
							( this.FDestStream ) = new TElMemoryStream();
							TSBBoolean.assign( true ).fpcDeepCopy( FFreeOnExit );
						}
						// Extraction start is reported later for each archive entry rather than
						// once for the archive.
						ReportExtract = false;
					}
				}
			}
			else {
				( this.FDestStream ) = FOutputStream;
				TSBBoolean.assign( false ).fpcDeepCopy( FFreeOnExit );
				TSBBoolean.assign( true ).fpcDeepCopy( ExtractFiles );
			}
			if ( ReportExtract && ( FOnFileExtractionStart.method.code != null ) ) {
				FOnFileExtractionStart.invoke( this, ( ( TElPGPUnenvelopingStream )Sender ).getFilename(), ( ( TElPGPUnenvelopingStream )Sender ).getTimestamp() );
			}
		}
		else {
			AllocFile = true;
			// In file mode an OutputFile that is already set takes priority: even a .tar payload
			// is then written to that one file without being split.
			if (SBStrUtils.sbLength(FOutputFile) == 0) {
				if (( system.fpc_unicodestr_compare_equal( SBStrUtils.lowerCase( SBStrUtils.sbExtractFileExt( ( ( TElPGPUnenvelopingStream )Sender ).getFilename() ) ), ".tar" ) == 0 )) {
					TSBBoolean.assign( true ).fpcDeepCopy( ExtractFiles );
					if ( FOnMultipleFilesFound.method.code != null ) {
						FOnMultipleFilesFound.invoke( this, ( ( TElPGPUnenvelopingStream )Sender ).getFilename(), ExtractFiles );
					}
					if (TSBBoolean.assign( ExtractFiles )) {
						FIsTarArchive = true;
						( this.FDestStream ) = null;
						if ( FOnTemporaryStream.method.code != null ) {
							Params = new TElPGPCreateStreamEventParams();
							try{
								( Params.Stream ) = null;
								( Params.FreeOnFinish ) = false;
								FOnTemporaryStream.invoke( this, Params );
								( this.FDestStream ) = Params.Stream;
								TSBBoolean.assign( Params.FreeOnFinish ).fpcDeepCopy( this.FFreeOnExit );
							}
							finally {
							Object[] os = new Object[1];
							os[0] = ( Params );
							SBUtils.freeAndNil( os );
							( Params ) = ( TElPGPCreateStreamEventParams )os[0];
							}
						}
						if ( FDestStream == null ) {
							( this.FDestStream ) = new TElMemoryStream();
							TSBBoolean.assign( true ).fpcDeepCopy( FFreeOnExit );
						}
						// Archive entries are later written to files named by OnRequestOutputFile,
						// so no output file is opened at this point.
						AllocFile = false;
					}
				}
			}
			if (AllocFile) {
				// FOutputFile itself is handed to the handler to hold the answer, and whatever it
				// holds afterwards stays in the field for later runs.
				if ( ( SBStrUtils.sbLength(FOutputFile) == 0 ) && ( FOnRequestOutputFile.method.code != null ) ) {
					FOnRequestOutputFile.invoke( this, ( ( TElPGPUnenvelopingStream )Sender ).getFilename(), ( ( TElPGPUnenvelopingStream )Sender ).getTimestamp(), FOutputFile );
				}
				if ( ( SBStrUtils.sbLength(FOutputFile) > 0 ) ) {
					( this.FDestStream ) = new TElFileStream( TSBString.assign( FOutputFile ), "rw", false);
					TSBBoolean.assign( true ).fpcDeepCopy( FFreeOnExit );
				}
				if ( FOnFileExtractionStart.method.code != null ) {
					FOnFileExtractionStart.invoke( this, ( ( TElPGPUnenvelopingStream )Sender ).getFilename(), ( ( TElPGPUnenvelopingStream )Sender ).getTimestamp() );
				}
			}
		}
	}

	final void streamKeyIDs(TObject Sender, byte[][] KeyIDs)
	{
		// Encrypted data reports its recipient key IDs through OnEncrypted, together with the
		// integrity-protection and symmetric-encryption flags. Cleartext signed data reports its
		// signer key IDs through OnSigned with stCleartext.
		if (Sender instanceof TElPGPDecryptingStream) {
			if ( FOnEncrypted.method.code != null ) {
				FOnEncrypted.invoke( this, KeyIDs,( ( TElPGPDecryptingStream )Sender ).getIntegrityProtected(), ( ( TElPGPDecryptingStream )Sender ).getSymmetricallyEncrypted() );
			}
		}
		else if ((Sender instanceof TElPGPClearTextVerifyingStream)) {
			if ( FOnSigned.method.code != null ) {
				FOnSigned.invoke( this, KeyIDs, TSBPGPSignatureType.stCleartext );
			}
		}
	}

	/**
	 * Forwards cleartext signature results to OnSignatures in new arrays of the same length. A
	 * null array becomes an empty one, and a handler that changes these arrays leaves the stream's
	 * own arrays unchanged.
	 */
	final void streamSignatures(TObject Sender, TElPGPSignature[] Signatures, TSBPGPSignatureValidity[] Validities)
	{
		TElPGPSignature[] signatures = new TElPGPSignature[Signatures != null ? Signatures.length : 0];
		system.fpc_copy_shallow_array(Signatures, signatures, -1, -1);
		Signatures = signatures;
		TSBPGPSignatureValidity[] validitys = new TSBPGPSignatureValidity[Validities != null ? Validities.length : 0];
		system.fpc_initialize_array_object(validitys, 0, TSBPGPSignatureValidity.svValid);
		TSBPGPSignatureValidity[] validitys1 = validitys;
		system.fpc_copy_shallow_array(Validities, validitys1, -1, -1);
		Validities = validitys1;
		if ( FOnSignatures.method.code != null ) {
			FOnSignatures.invoke( this, Signatures, Validities );
		}
	}

	/**
	 * Records the algorithm, and for decryption also the protection type, when a decrypting or
	 * decompressing stream starts, so the getters describe the message after the run.
	 */
	final void streamProcessingStart(TObject Sender)
	{
		if (Sender instanceof TElPGPDecryptingStream) {
			( FEncryptionAlgorithm ) = ( ( TElPGPDecryptingStream )Sender ).getAlgorithm();
			( FProtection ) = ( ( TElPGPDecryptingStream )Sender ).getProtection();
		}
		else if ((Sender instanceof TElPGPDecompressingStream)) {
			( FCompressionAlgorithm ) = ( ( TElPGPDecompressingStream )Sender ).getAlgorithm();
		}
	}

	/**
	 * FSignatures owns its entries, so each one is freed before the list is emptied. This runs at
	 * the start of each operation and in Destroy.
	 */
	final void clearSignatures()
	{
		int I;

		{
			I = 0;
			final int __stop = FSignatures.getCount() - 1;
			if ( I <= __stop )
				do
					(( TElPGPSignature )FSignatures.getItem( I )).Free();
				while ( I++ != __stop );
		}
		FSignatures.clear();
	}

	final void doProgress(long Processed, long Total, TSBBoolean Cancel)
	{
		// Cancel is reset first, so without an OnProgress handler processing is never cancelled. A
		// handler that sets Cancel true stops the loop in internalDecryptAndVerify after the
		// current step.
		TSBBoolean.assign( false ).fpcDeepCopy( Cancel );
		if ( FOnProgress.method.code != null ) {
			FOnProgress.invoke( this, Processed, Total, Cancel );
		}
	}

	/**
	 * Also pushes the keyring into decrypting streams already in the chain, so a change made from
	 * an event handler during a run applies to the message being read.
	 */
	public final void setDecryptingKeys(TElPGPKeyring Value)
	{
		int I;

		FDecryptingKeys = Value;
		{
			I = 0;
			final int __stop = FProcessingUnits.getCount() - 1;
			if ( I <= __stop )
				do
					if ( (( TElPGPProcessingUnit )FProcessingUnits.getItem( I )).getStream() instanceof TElPGPDecryptingStream )
						( ( TElPGPDecryptingStream )(( TElPGPProcessingUnit )FProcessingUnits.getItem( I )).getStream() ).setKeyring( Value );
				while ( I++ != __stop );
		}
	}

	/**
	 * Also pushes the keyring into cleartext-verifying streams already in the chain, just as
	 * setDecryptingKeys does for decryption.
	 */
	public final void setVerifyingKeys(TElPGPKeyring Value)
	{
		int I;

		FVerifyingKeys = Value;
		{
			I = 0;
			final int __stop = FProcessingUnits.getCount() - 1;
			if ( I <= __stop )
				do
					if ( (( TElPGPProcessingUnit )FProcessingUnits.getItem( I )).getStream() instanceof TElPGPClearTextVerifyingStream )
						( ( TElPGPClearTextVerifyingStream )(( TElPGPProcessingUnit )FProcessingUnits.getItem( I )).getStream() ).setKeyring( Value );
				while ( I++ != __stop );
		}
	}


	/**
	 * Frees each unit and empties the list. It runs before a decryption run and in a finally after
	 * it, so no unit outlives an operation.
	 */
	protected final void clearProcessingUnits()
	{
		int I;

		{
			I = 0;
			final int __stop = FProcessingUnits.getCount() - 1;
			if ( I <= __stop )
				do
					(( TElPGPProcessingUnit )FProcessingUnits.getItem( I )).Free();
				while ( I++ != __stop );
		}
		FProcessingUnits.clear();
	}

	/**
	 * Builds a unit whose events call this reader back by method name. The memory strategy and
	 * IgnoreDataPacketLengths are copied at this moment, so they need to be set before the
	 * operation starts.
	 */
	protected final TElPGPProcessingUnit createProcessingUnit()
	{
		TElPGPProcessingUnit result;
		

		result = new TElPGPProcessingUnit();
		result.setOnNewStream( new TSBPGPNewStreamEvent( this, "processingUnitNewStream", new Class[]{ TObject.class, TElPGPStream.class, TSBBoolean.class } ) );
		result.setOnFinish( new TNotifyEvent( this, "processingUnitFinish", new Class[]{ TObject.class } ) );
		result.setOnSignature( new TSBPGPSignatureEntityEvent( this, "processingUnitSignature", new Class[]{ TObject.class, TElPGPSignatureEntity.class } ) );
		result.setOnHashAlgorithm( new TSBPGPHashAlgorithmEvent( this, "processingUnitHashAlgorithm", new Class[]{ TObject.class, Integer.TYPE, Integer.TYPE } ) );
		( result.FMemoryConsumptionStrategy ) = ( FMemoryConsumptionStrategy );
		( result.FIgnoreDataPacketLengths ) = ( FIgnoreDataPacketLengths );
		return result;
	}

	/**
	 * Performs one step of the pipeline. It reads up to 64 KiB into unit 0 and finalizes unit 0
	 * when the input is exhausted. It then pumps each unit's output into the next, and the last
	 * unit's output into FDestStream if that unit is atomic. internalDecryptAndVerify calls it
	 * repeatedly until the units report finished or the user cancels.
	 */
	protected final void synchronize()
	{
		byte[] Buffer;
		int I;
		int Read;
		boolean DataProcessed;
		boolean ReadError;
		boolean UndefLen;
		boolean StreamFinished;
		long ToRead;
		

		Buffer = new byte[0];
		I = 0;
		Read = 0;
		DataProcessed = false;
		ReadError = false;
		UndefLen = false;
		StreamFinished = false;
		ToRead = 0;

		// With no units there is nothing to feed, so the step does nothing.
		if (FProcessingUnits.getCount() == 0) return;

		// A negative FBytesLeft (it is set to -1 for an undefined input length) means the input is
		// read until the stream returns 0 bytes.
		if (FBytesLeft >= 0 ) {
			UndefLen = false;
		}
		else {
			UndefLen = true;
		}

		Buffer = (byte[]) system.fpc_setlength_dynarr_generic(Buffer, new byte[65536], false,  true );
		try {
			DataProcessed = false;
			if (!UndefLen) {
				// For example, with FBytesLeft at 100000 this step reads 65536 bytes, the next
				// reads 34464, and FBytesLeft is then 0.
				ToRead = SBPGPUtils.min64(65536, FBytesLeft);
			}
			else {
				ToRead = 65536;
			}
			Read = FSourceStream.read( Buffer, 0, (int)ToRead );
			if (!UndefLen) {
				FBytesLeft -= Read;
			}
			FTotalRead += Read;
			(( TElPGPProcessingUnit )FProcessingUnits.getItem( 0 )).write( Buffer, 0, Read );
			ReadError = false;
			try {
				if (!UndefLen) {
					// With a known length, the end is detected by FBytesLeft reaching 0 or by
					// position reaching size.
					if (FBytesLeft > 0 && SBStreams.streamSize( FSourceStream ) > SBStreams.streamPosition( FSourceStream ))
						StreamFinished = false;
					else
						StreamFinished = true;
				}
				else {
					// Without a known length, only a zero-byte read marks the end of the input.
					if (Read != 0) {
						StreamFinished = false;
					}
					else {
						StreamFinished = true;
					}
				}
				// Unit 0 is finalized once its input is exhausted. Completion reaches the later
				// units through processingUnitFinish, which is wired to each unit's OnFinish.
				if (StreamFinished) {
					(( TElPGPProcessingUnit )FProcessingUnits.getItem( 0 )).nFinalize();
				}
			}
			catch ( Exception e){
				// The exception is rethrown when the default handler says so. Otherwise it is only
				// remembered, and it is raised as end of data after the buffer is released.
				if ( SBUtils.defaultExceptionHandler( e )) throw  e ;
				ReadError = true;
			}
			// Any input byte counts as processed, even if no unit produces output in this step.
			if (Read != 0) {
				DataProcessed = true;
			}
			{
				// The stop index is fixed at count - 2 when the loop starts, so a unit appended
				// during this pass is not fed until the next step. With a single unit the loop is
				// skipped.
				I = 0;
				final int __stop = FProcessingUnits.getCount() - 2;
				if ( I <= __stop )
					do
						do {
							byte[][] bs = new byte[1][];
							system.fpc_initialize_array_dynarr(bs, 0);
							byte[][] bs1 = bs;
							bs1[0] = ( Buffer );
							Read = (( TElPGPProcessingUnit )FProcessingUnits.getItem( I )).read( bs1, 65536 );
							Buffer = bs1[0];
							(( TElPGPProcessingUnit )FProcessingUnits.getItem( I + 1 )).write( Buffer, 0, Read );
							if (Read > 0) {
								DataProcessed = true;
							}
						}
						while (!(Read == 0));
					while ( I++ != __stop );
			}
			// Only an atomic last unit delivers data to FDestStream; a non-atomic last unit waits
			// for the unit that will parse its output. When FDestStream is null the output is read
			// and thrown away.
			if ((( TElPGPProcessingUnit )FProcessingUnits.getItem(FProcessingUnits.getCount()-1) ).getAtomic()) {
				do {
					byte[][] bs = new byte[1][];
					system.fpc_initialize_array_dynarr(bs, 0);
					byte[][] bs1 = bs;
					bs1[0] = ( Buffer );
					Read = (( TElPGPProcessingUnit )FProcessingUnits.getItem(FProcessingUnits.getCount()-1) ).read( bs1, 65536 );
					Buffer = bs1[0];
					if (Read > 0) {
						DataProcessed = true;
					}
					if (FDestStream != null) {
						FDestStream.write( Buffer, 0, Read );
					}
				}
				while (!(Read == 0));
			}
		}
		finally {
			byte[][] bs = new byte[1][];
			system.fpc_initialize_array_dynarr(bs, 0);
			byte[][] bs1 = bs;
			bs1[0] = ( Buffer );
			SBUtils.releaseArray( bs1 );
			( Buffer ) = ( byte[] )bs1[0];
		}
		// This reads as (!DataProcessed && !UndefLen) || ReadError. With an undefined length, a
		// step that moves nothing is not an error, so the zero-byte read at the end of the stream
		// finishes normally.
		if ( !DataProcessed && !UndefLen || ReadError ){
			throw new EElPGPReaderException( "Unexpected end of data" );
		}
	}

	/**
	 * Looks up the signer's 8-byte key ID in VerifyingKeys and checks the signature against a
	 * clone of the pool's hash function, so whatever verify does happens to the copy and not to
	 * the shared context. No keyring or no matching key gives svNoKey, and a failed check gives
	 * svCorrupted. Only FindRes.Key is tried, even when Total reports several matches.
	 */
	protected final TSBPGPSignatureValidity verifySignature(TElPGPSignature Signature, TElHashFunction HashFunction)
	{
		TSBPGPSignatureValidity result;
		byte[] TmpKeyID;
		TElFindPublicKeyByIDResult FindRes = new TElFindPublicKeyByIDResult();
		TElPGPCustomPublicKey Key;
		int Count;
		TSBPGPSignatureValidity Val;
		TElHashFunction HashFunc;
		

		TmpKeyID = new byte[8];
		result = TSBPGPSignatureValidity.svValid;
		Key = null;
		Count = 0;
		Val = TSBPGPSignatureValidity.svValid;
		HashFunc = null;
		if (FVerifyingKeys != null ) {
			system.fpc_copy_shallow_array(Signature.signerKeyID(), TmpKeyID, -1, -1);
			FindRes = FVerifyingKeys.findPublicKeyByID( TmpKeyID, 0 );
			Key = FindRes.Key;
			Count = FindRes.Total;
			if (Count <= 0) {
				Val = TSBPGPSignatureValidity.svNoKey;
			}
			else {
				HashFunc = (TElHashFunction)(HashFunction).clone();
				if (!Key.verify( HashFunc, Signature )) {
					Val = TSBPGPSignatureValidity.svCorrupted;
				}
				else {
					Val = TSBPGPSignatureValidity.svValid;
				}
			}
			result = Val;
		}
		else {
			result = TSBPGPSignatureValidity.svNoKey;
		}
		return result;
	}

	protected final TElCustomFileSystemAdapter currentFSAdapter()
	{
		TElCustomFileSystemAdapter result;
		

		result = null;
		// Returns the caller's adapter when one is set, otherwise the disk adapter this reader
		// owns.
		if (FFileSystemAdapter != null ) {
			result = FFileSystemAdapter;
		}
		else {
			result = FDefaultFSAdapter;
		}
		return result;
	}

	/**
	 * Sets the file system adapter used to access local files. If set to null (default), the default disk file system adapter is used.
	 */
	public final void setFileSystemAdapter( TElCustomFileSystemAdapter Value )
	{
		this.FFileSystemAdapter = Value;
	}


	/**
	 * Creates empty event holders, plus the lists, hashing pools and default disk adapter that the
	 * reader owns; AOwner is not stored. Defaults are no encryption (-1), no compression (0),
	 * greedy memory use, data packet lengths honoured, and defined input length.
	 */
	public TElPGPReader( TObject AOwner )
	{
		super();
		FOutputFile = new TSBString();
		FOnArmored = new TSBPGPArmoredEvent ();
		FOnCompressed = new TNotifyEvent ();
		FOnEncrypted = new TSBPGPEncryptedEvent ();
		FOnCreateOutputStream = new TSBPGPCreateOutputStreamEvent ();
		FOnRequestOutputFile = new TSBPGPRequestOutputFileEvent ();
		FOnSigned = new TSBPGPSignedEvent ();
		FOnProgress = new TSBPGPProgressEvent ();
		FOnPassphrase = new TSBPGPPassphraseEvent ();
		FOnKeyPassphrase = new TSBPGPKeyPassphraseEvent ();
		FOnSignatures = new TSBPGPSignaturesEvent ();
		FOnFileExtractionStart = new TSBPGPFileExtractionStartEvent ();
		FOnMultipleFilesFound = new TSBPGPMultipleFilesFoundEvent ();
		FOnTemporaryStream = new TSBPGPTemporaryStreamEvent ();
		FKeyPassphrase = new TSBString();
		FFreeOnExit = new TSBBoolean();

		FProcessingUnits = new ArrayList();
		FSignatures = new ArrayList();
		FHashingPool = new TElPGPHashingPool();
		FTextHashingPool = new TElPGPHashingPool();
		FBuggyTextHashingPool = new TElPGPHashingPool();
		FFileSystemAdapter = null;
		FDefaultFSAdapter = new TElDiskFileSystemAdapter();
		FFileInput = false;
		FOutputFileOpened = false;
		FEncryptionAlgorithm = -1;
		FCompressionAlgorithm = 0;
		FProcessedLength = 0L;
		FProtection = TSBPGPProtectionType.ptNone;
		FMemoryConsumptionStrategy = TSBPGPMemoryConsumptionStrategy.mcsGreedy;
		FIgnoreDataPacketLengths = false;
		FUndefInputLength = false;
	}

	@Override
	public void Destroy()
	{
		Object[] os;
		

		// Units and signatures are freed one by one before their lists are freed, because the
		// lists own them.
		clearProcessingUnits();
		os = new Object[1];
		os[0] = (Object)( FProcessingUnits );
		SBUtils.freeAndNil( os );
		( FProcessingUnits ) = ( ArrayList )os[0];
		clearSignatures();
		os = new Object[1];
		os[0] = (Object)( FSignatures );
		SBUtils.freeAndNil( os );
		( FSignatures ) = ( ArrayList )os[0];
		os = new Object[1];
		os[0] = ( FHashingPool );
		SBUtils.freeAndNil( os );
		( FHashingPool ) = ( TElPGPHashingPool )os[0];
		os = new Object[1];
		os[0] = ( FTextHashingPool );
		SBUtils.freeAndNil( os );
		( FTextHashingPool ) = ( TElPGPHashingPool )os[0];
		os = new Object[1];
		os[0] = ( FBuggyTextHashingPool );
		SBUtils.freeAndNil( os );
		( FBuggyTextHashingPool ) = ( TElPGPHashingPool )os[0];
		os = new Object[1];
		os[0] = (Object)( FDefaultFSAdapter );
		SBUtils.freeAndNil( os );
		( FDefaultFSAdapter ) = ( TElCustomFileSystemAdapter )os[0];
		SBUtils.releaseString( FOutputFile );
		// Keyrings and OutputStream belong to the caller, so they are only dropped here. Both
		// passphrases then go through releaseString with true before their references are cleared.
		FDecryptingKeys = null;
		FVerifyingKeys = null;
		FOutputStream = null;
		
		String[] ss = new String[1];
		system.fpc_initialize_array_unicodestring(ss, 0);
		String[] ss1 = ss;
		ss1[0] = ( FPassphrase );
		SBUtils.releaseString( ss1, true );
		( FPassphrase ) = ( String )ss1[0];
		
		ss = new String[1];
		system.fpc_initialize_array_unicodestring(ss, 0);
		ss1 = ss;
		ss1[0] = ( FKeyPassphrase.value );
		SBUtils.releaseString( ss1, true );
		( FKeyPassphrase.value ) = ( String )ss1[0];
		// The user-set file system adapter is owned by the caller, so it is only dropped here.
		FFileSystemAdapter = null;
		super.Destroy();
	}

	/**
	 * Opens the source through the current adapter and runs decryptAndVerify on the rest of the
	 * file with FFileInput set. Output therefore goes to OutputFile or to names given by
	 * OnRequestOutputFile rather than to output streams.
	 */
	public final void decryptAndVerifyFile(String ASourceFile)
	{
		Object[] os;
		TElCustomFileSystemAdapter FSAdapter;
		TElVFSOutputFileStream OutStream;
		int i;
		

		OutStream = null;
		i = 0;
		FSAdapter = currentFSAdapter();
		OutStream = new TElVFSOutputFileStream();
		( OutStream.Stream ) = null;
		i = FSAdapter.getFileStream( ASourceFile, 1, TSBFileShareMode.ssmDenyWrite, OutStream );
		// A nonzero return from getFileStream is an adapter error code, raised together with the
		// file name before anything is read.
		if (i != 0) {
			SBCustomFSAdapter.raiseVFSAdapterError( i, ASourceFile );
		}
		( this.FSourceStream ) = OutStream.Stream;
		( FFileInput ) = ( true );
		( FOutputFileOpened ) = ( false );
		try {
			// Count 0 means the rest of the stream, measured as size minus position unless
			// UndefInputLength is set.
			decryptAndVerify( FSourceStream, 0L );
		}
		finally {
		// The holder and the source stream are freed, and FFileInput is cleared, even when
		// processing throws, so a later stream-based call is not treated as file input.
		os = new Object[1];
		os[0] = ( OutStream );
		SBUtils.freeAndNil( os );
		( OutStream ) = ( TElVFSOutputFileStream )os[0];
		os = new Object[1];
		os[0] = ( FSourceStream );
		SBUtils.freeAndNil( os );
		( FSourceStream ) = ( TElStream )os[0];
		( FFileInput ) = ( false );
		}
	}

	/**
	 * Opens the document and the detached signature through the same adapter and the same holder,
	 * then verifies with both lengths taken from the streams.
	 */
	public final void verifyDetachedFile(String ASourceFile, String ASignatureFile)
	{
		Object[] os;
		TElCustomFileSystemAdapter FSAdapter;
		TElVFSOutputFileStream OutStream;
		TElStream SigStream;
		int i;
		

		SigStream = null;
		OutStream = null;
		i = 0;
		FSAdapter = currentFSAdapter();
		OutStream = new TElVFSOutputFileStream();
		( OutStream.Stream ) = null;
		i = FSAdapter.getFileStream( ASourceFile, 1, TSBFileShareMode.ssmDenyWrite, OutStream );
		if (i != 0) {
			SBCustomFSAdapter.raiseVFSAdapterError( i, ASourceFile );
		}
		( this.FSourceStream ) = OutStream.Stream;
		( OutStream.Stream ) = null;
		// The holder's Stream was cleared so this second open fills it afresh, and the source
		// stream has already been saved in FSourceStream.
		i = FSAdapter.getFileStream( ASignatureFile, 1, TSBFileShareMode.ssmDenyWrite, OutStream );
		// If the signature file cannot be opened, the source stream that is already open is freed
		// before the error is raised.
		if (i != 0) {
			os = new Object[1];
			os[0] = ( FSourceStream );
			SBUtils.freeAndNil( os );
			( FSourceStream ) = ( TElStream )os[0];
			SBCustomFSAdapter.raiseVFSAdapterError( i, ASignatureFile );
		}
		( SigStream ) = ( OutStream.Stream );
		( FFileInput ) = ( true );
		try {
			verifyDetached( FSourceStream, SigStream, 0L, 0L );
		}
		finally {
		os = new Object[1];
		os[0] = ( OutStream );
		SBUtils.freeAndNil( os );
		( OutStream ) = ( TElVFSOutputFileStream )os[0];
		os = new Object[1];
		os[0] = ( FSourceStream );
		SBUtils.freeAndNil( os );
		( FSourceStream ) = ( TElStream )os[0];
		os = new Object[1];
		os[0] = ( SigStream );
		SBUtils.freeAndNil( os );
		( SigStream ) = ( TElStream )os[0];
		( FFileInput ) = ( false );
		}
	}

	/**
	 * Decrypts the data read from ASourceStream and verifies its signatures. The output goes to OutputStream or to the streams obtained through the OnCreateOutputStream event.
	 */
	public final void decryptAndVerify(TElStream ASourceStream, long Count)
	{
		// The license check runs on every call and throws EElLicenseError when
		// swSPackageIncluded(2) is false.
		SBUtils.checkLicenseKey();
		if (!SBUtils.swSPackageIncluded(2)) {
			throw new EElLicenseError( "Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use." );
		}
		internalDecryptAndVerify(ASourceStream, Count);
	}

	/**
	 * The work of decryptAndVerify behind the licence check.
	 */
	final void internalDecryptAndVerify(TElStream ASourceStream, long Count)
	{
		int I;
		int Index;
		TSBPGPSignatureValidity Val;
		boolean Finished;
		TElFileTarHeaderLow Entry;
		TElTarReaderLow TarReader;
		String Filename;
		Date FileTime;
		TElStream TmpStream;
		TSBBoolean FreeTmpStream;
		TSBString OutName;
		TSBBoolean Cancel;
		long Total;
		long CurPos;
		TElPGPCreateStreamEventParams Params;
		TElPGPSignature[] Sigs;
		TSBPGPSignatureValidity[] Vals;
		byte[][] KeyIDs;
		

		I = 0;
		Index = 0;
		Val = TSBPGPSignatureValidity.svValid;
		TarReader = null;
		TmpStream = null;
		FileTime = null;
		Cancel = new TSBBoolean();
		CurPos = 0;
		Total = 0;
		Params = null;
		Sigs = new TElPGPSignature[0];
		TSBPGPSignatureValidity[] validitys = new TSBPGPSignatureValidity[0];
		system.fpc_initialize_array_object(validitys, 0, TSBPGPSignatureValidity.svValid);
		Vals = validitys;
		KeyIDs = new byte[0][];
		if (( SBUtils.getTimeLen() & 0xffffffffL ) != 1L) {
			SBPGPUtils.tickCounter();
		}

		Entry = new TElFileTarHeaderLow();
		FreeTmpStream = new TSBBoolean();
		OutName = new TSBString();
		Filename = "";
		Finished = false;
		FIsTarArchive = false;
		FDestStream = null;
		( this.FSourceStream ) = ( ASourceStream );
		// A nonzero Count limits the input; for example, Count 500 on a 2000-byte stream reads
		// only 500 bytes. Count 0 uses the rest of the stream, or -1 (read to the end) when
		// UndefInputLength is set.
		if (Count != 0) {
			FBytesLeft = Count;
		}
		else {
			if (!FUndefInputLength) {
				FBytesLeft = SBStreams.streamSize( FSourceStream ) - SBStreams.streamPosition( FSourceStream );
			}
			else {
				FBytesLeft = -1;
			}
		}
		// State left from a previous run is cleared, so the getters and the signature list
		// describe only this message.
		clearProcessingUnits();
		clearSignatures();
		FEncryptionAlgorithm = -1;
		FCompressionAlgorithm = 0;
		FProtection = TSBPGPProtectionType.ptNone;
		FHashingPool.clear();
		FTextHashingPool.clear();
		FBuggyTextHashingPool.clear();
		FTotalRead = 0;
		// The chain starts with a single unit, and more are appended as nested streams are found.
		FProcessingUnits.add( createProcessingUnit() );
		try {
			try {
				do {
					// Finished starts true and stays true only while each unit reports finished;
					// for example, units [done, not done] give false.
					Finished = true;
					synchronize();
					{
						I = 0;
						final int __stop = FProcessingUnits.getCount() - 1;
						if ( I <= __stop )
							do
								if ( Finished && (( TElPGPProcessingUnit )FProcessingUnits.getItem(I)).getFinished() ) {
									Finished = true;
								}
								else {
									Finished = false;
								}
							while ( I++ != __stop );
					}
					if ((FProcessingUnits.getCount() > 0)) {
						// A finished last unit also ends the loop, even if earlier units have not
						// reported finished.
						if ( Finished || (( TElPGPProcessingUnit )FProcessingUnits.getItem(FProcessingUnits.getCount()-1)).getFinished() ) {
							Finished = true;
						}
						else {
							Finished = false;
						}
						if (Finished) {
							// Counts both processed and skipped bytes of the first unit, that is,
							// all the input the chain consumed.
							FProcessedLength = (( TElPGPProcessingUnit )FProcessingUnits.getItem( 0 )).getProcessedLength() + (( TElPGPProcessingUnit )FProcessingUnits.getItem( 0 )).getSkippedLength();
						}
					}
					// For example, at position 30000 with 70000 bytes left, progress reports 30000
					// of 100000. With an undefined length, Total is -1 and the position is the
					// number of bytes read so far.
					if (!FUndefInputLength) {
						CurPos = SBStreams.streamPosition( FSourceStream );
						Total = CurPos + FBytesLeft;
					}
					else {
						CurPos = FTotalRead;
						Total = -1;
					}
					doProgress( CurPos, Total, Cancel );
				}
				while (!TSBBoolean.or( Finished, Cancel ));
			}
			finally {
				// Units are freed even on error. Signatures and hashing pools are kept because
				// they are checked below.
				clearProcessingUnits();
			}
			if (FSignatures.getCount() > 0) {
				// Builds one 8-byte key ID row per signature. OnSigned receives them with stNormal
				// before any signature is checked.
				KeyIDs = (byte[][]) system.fpc_setlength_dynarr_multidim(KeyIDs, new byte[FSignatures.getCount()][8], false,  2, (char) 66 );
				{
					I = 0;
					final int __stop = FSignatures.getCount() - 1;
					if ( I <= __stop )
						do
							system.fpc_copy_shallow_array(((TElPGPSignature)FSignatures.getItem(I)).signerKeyID(), KeyIDs[I], -1, -1);
						while ( I++ != __stop );
				}
				if ( FOnSigned.method.code != null ) {
					FOnSigned.invoke( this, KeyIDs, TSBPGPSignatureType.stNormal );
				}
				Sigs = (TElPGPSignature[]) system.fpc_setlength_dynarr_generic(Sigs, new TElPGPSignature[FSignatures.getCount()], false,  true );
				TSBPGPSignatureValidity[] validitys1 = new TSBPGPSignatureValidity[FSignatures.getCount()];
				system.fpc_initialize_array_object(validitys1, 0, TSBPGPSignatureValidity.svValid);
				Vals = (TSBPGPSignatureValidity[]) system.fpc_setlength_dynarr_generic(Vals, validitys1, false,  true );
				{
					I = 0;
					final int __stop = FSignatures.getCount() - 1;
					if ( I <= __stop )
						do
							if ( !(( TElPGPSignature )FSignatures.getItem( I )).isDocumentSignature() ) {
								Sigs[I] = (( TElPGPSignature )FSignatures.getItem( I ));
								Vals[I] = TSBPGPSignatureValidity.svCorrupted;
							}
							else if ( !(( TElPGPSignature )FSignatures.getItem( I )).getIsTextSignature() ) {
								// The binary pool has contexts only for algorithms registered
								// through processingUnitHashAlgorithm; a missing one gives
								// svUnknownAlgorithm.
								Index = FHashingPool.getContextByAlgorithm(((TElPGPSignature)FSignatures.getItem(I)).getHashAlgorithm());
								if (Index < 0) {
									Val = TSBPGPSignatureValidity.svUnknownAlgorithm;
								}
								else {
									Val = verifySignature((TElPGPSignature)FSignatures.getItem(I), FHashingPool.getHashFunctions(Index));
								}
								Sigs[I] = (( TElPGPSignature )FSignatures.getItem( I ));
								Vals[I] = Val;
							}
							else {
								Index = FTextHashingPool.getContextByAlgorithm(((TElPGPSignature)FSignatures.getItem(I)).getHashAlgorithm());
								if (Index < 0) {
									Val = TSBPGPSignatureValidity.svUnknownAlgorithm;
								}
								else {
									Val = verifySignature((TElPGPSignature)FSignatures.getItem(I), FTextHashingPool.getHashFunctions(Index));
								}
								// text signatures that fail are retried with the compatibility-mode text hash
								if (Val.fpcOrdinal() != 0) {
									Index = FBuggyTextHashingPool.getContextByAlgorithm(((TElPGPSignature)FSignatures.getItem(I)).getHashAlgorithm());
									// When the compatibility pool lacks the algorithm, the result
									// becomes svUnknownAlgorithm and replaces the first result.
									if (Index < 0) {
										Val = TSBPGPSignatureValidity.svUnknownAlgorithm;
									}
									else {
										Val = verifySignature((TElPGPSignature)FSignatures.getItem(I), FBuggyTextHashingPool.getHashFunctions(Index));
									}
								}
								Sigs[I] = (( TElPGPSignature )FSignatures.getItem( I ));
								Vals[I] = Val;
							}
						while ( I++ != __stop );
				}
				if ( FOnSignatures.method.code != null ) {
					FOnSignatures.invoke( this, Sigs, Vals );
				}
				// The local arrays are dropped after the event; the signature objects stay owned
				// by FSignatures.
				Sigs = new TElPGPSignature[0];
				validitys = new TSBPGPSignatureValidity[0];
				system.fpc_initialize_array_object(validitys, 0, TSBPGPSignatureValidity.svValid);
				Vals = validitys;
			}
			// The buffered archive is rewound and read as tar. Each entry goes to its own stream
			// from OnCreateOutputStream (stream input) or to a file named by OnRequestOutputFile
			// (file input).
			if (FIsTarArchive) {
				SBStreams.setStreamPosition( FDestStream, 0 );
				TarReader = new TElTarReaderLow( FDestStream );
				try {
					{
						I = 0;
						final int __stop = TarReader.getFilesCount() - 1;
						if ( I <= __stop )
							do {
								try {
									TarReader.getFiles(I).fpcDeepCopy( Entry );
								}
								catch ( Exception e ){
									// A header that cannot be read stops extraction of the
									// remaining entries, unless the default handler rethrows the
									// exception.
									if ( SBUtils.defaultExceptionHandler( e )) throw  e ;
									break;
								}
								Filename = Entry.Name;
								FileTime = Entry.MTime;
								TmpStream = null;
								TSBBoolean.assign( true ).fpcDeepCopy( FreeTmpStream );
								if (!FFileInput) {
									if ( FOnCreateOutputStream.method.code != null ) {
										Params = new TElPGPCreateStreamEventParams();
										try{
											( Params.Stream ) = null;
											( Params.FreeOnFinish ) = false;
											FOnCreateOutputStream.invoke( this, Filename, FileTime, Params );
											TmpStream = Params.Stream;
											TSBBoolean.assign( Params.FreeOnFinish ).fpcDeepCopy( FreeTmpStream );
										}
										finally {
										Object[] os = new Object[1];
										os[0] = ( Params );
										SBUtils.freeAndNil( os );
										( Params ) = ( TElPGPCreateStreamEventParams )os[0];
										}
									}
								}
								else {
									// OutName is reset for each entry, so a name given for one
									// entry is not reused for the next.
									TSBString.assign( "" ).fpcDeepCopy( OutName );
									if ( FOnRequestOutputFile.method.code != null ) {
										FOnRequestOutputFile.invoke( this, Filename, FileTime, OutName );
									}
									if (SBStrUtils.sbLength(OutName) > 0) {
										TmpStream = new TElFileStream( TSBString.assign( OutName ), "rw", false);
										TSBBoolean.assign( true ).fpcDeepCopy( FreeTmpStream );
									}
								}
								// Entries that get no stream are skipped, and
								// OnFileExtractionStart does not fire for them.
								if ( TmpStream != null ) {
									try {
										if ( FOnFileExtractionStart.method.code != null ) {
											FOnFileExtractionStart.invoke( this, Filename, FileTime );
										}
										TarReader.extractToStream( I, TmpStream );
									}
									finally {
										// A handler's stream is freed only if FreeOnFinish was
										// set; files opened here are always freed.
										if (TSBBoolean.assign( FreeTmpStream )) {
											Object[] os = new Object[1];
											os[0] = ( TmpStream );
											SBUtils.freeAndNil( os );
											( TmpStream ) = ( TElStream )os[0];
										}
									}
								}
							}
							while ( I++ != __stop );
					}
				}
				finally {
					Object[] os = new Object[1];
					os[0] = ( TarReader );
					SBUtils.freeAndNil( os );
					( TarReader ) = ( TElTarReaderLow )os[0];
				}
			}
		}
		finally {
			String[] ss = new String[1];
			system.fpc_initialize_array_unicodestring(ss, 0);
			String[] ss1 = ss;
			ss1[0] = ( Filename );
			SBUtils.releaseString( ss1 );
			( Filename ) = ( String )ss1[0];
			SBUtils.releaseString( OutName );
			// The destination is freed only when the reader owns it: a handler stream with
			// FreeOnFinish, a file it opened, or the archive buffer. OutputStream is never freed.
			if (TSBBoolean.assign( FFreeOnExit )) {
				Object[] os = new Object[1];
				os[0] = ( FDestStream );
				SBUtils.freeAndNil( os );
				( FDestStream ) = ( TElStream )os[0];
			}
			FDestStream = null;
			FIsTarArchive = false;
		}
	}

	/**
	 * Reads detached signatures from ASignatureStream and verifies them against the document provided in ASourceStream.
	 */
	public final void verifyDetached(TElStream ASourceStream, TElStream ASignatureStream, long SourceStreamCount, long SignatureStreamCount)
	{
		// Same license check as decryptAndVerify, run on every call.
		SBUtils.checkLicenseKey();
		if (!SBUtils.swSPackageIncluded(2)) {
			throw new EElLicenseError( "Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use." );
		}
		internalVerifyDetached(ASourceStream, ASignatureStream, SourceStreamCount, SignatureStreamCount);
	}

	/**
	 * The work of verifyDetached behind the licence check.
	 */
	final void internalVerifyDetached(TElStream ASourceStream, TElStream ASignatureStream, long SourceStreamCount, long SignatureStreamCount)
	{
		TElPGPDetachedVerifyingFrame nestedVars = new TElPGPDetachedVerifyingFrame();
		byte[] Buf;
		byte[][] KeyIDs;
		TElPGPSignature[] Sigs;
		TSBPGPSignatureValidity[] Vals;
		byte[] ReadBuf;
		Object[] os;
		TElMemoryStream Strm;
		TElMemoryStream DearmStrm;
		TSBPGPSignatureValidity Val;
		int I;
		int Index;
		boolean TextSig;
		boolean BinSig;
		int ReadBytes;
		TElPGPSignatureEntity Sig;
		int i;
		long ToRead;
		

		Buf = new byte[0];
		KeyIDs = new byte[0][];
		Sigs = new TElPGPSignature[0];
		TSBPGPSignatureValidity[] validitys = new TSBPGPSignatureValidity[0];
		system.fpc_initialize_array_object(validitys, 0, TSBPGPSignatureValidity.svValid);
		Vals = validitys;
		ReadBuf = new byte[0];
		os = null;
		Strm = null;
		DearmStrm = null;
		Val = TSBPGPSignatureValidity.svValid;
		I = 0;
		Index = 0;
		TextSig = false;
		BinSig = false;
		ReadBytes = 0;
		Sig = null;
		i = 0;
		ToRead = 0;
		if (( SBUtils.getTimeLen() & 0xffffffffL ) != 1L) {
			SBPGPUtils.tickCounter();
		}
		// A zero count means the rest of the stream, or -1 for read-to-end when UndefInputLength
		// is set; the signature count follows the same rule.
		if (SourceStreamCount == 0) {
			if (!FUndefInputLength) {
				SourceStreamCount = SBStreams.streamSize( ASourceStream ) - SBStreams.streamPosition( ASourceStream );
			}
			else {
				SourceStreamCount = -1;
			}
		}
		if (SignatureStreamCount == 0) {
			if (!FUndefInputLength) {
				SignatureStreamCount = SBStreams.streamSize( ASignatureStream ) - SBStreams.streamPosition( ASignatureStream );
			}
			else {
				SignatureStreamCount = -1;
			}
		}
		FEncryptionAlgorithm = -1;
		FCompressionAlgorithm = 0;
		FProtection = TSBPGPProtectionType.ptNone;
		clearSignatures();
		Strm = new TElMemoryStream();
		// The signature data is taken with one read into a buffer sized to SignatureStreamCount,
		// or 65536 bytes when the length is undefined; for example, a 300-byte signature file
		// gives a 300-byte buffer.
		if (SignatureStreamCount >= 0 ) {
			i = (int)SignatureStreamCount;
		}
		else {
			i = 65536;
		}
		Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[i], false,  true );
		i = ASignatureStream.read( Buf, 0, Buf != null ? Buf.length : 0);
		Strm.write( Buf, 0, i );
		KeyIDs = new byte[0][];
		// a first byte without the packet tag bit means the signature is armored
		if ( ( Buf != null ? Buf.length : 0) > 0 && ((Buf[0] & 255) & 0x80)== 0) {
			// Dearmoring reads the collected bytes from position 0. The raw stream and buffer are
			// freed whether or not it succeeds, and DearmStrm then takes Strm's place.
			DearmStrm = new TElMemoryStream();
			( Strm ).setPosition( 0L );
			try {
				try {
					dearmorSignatures( nestedVars, Strm, DearmStrm, (int)SignatureStreamCount );
				}
				finally {
					os = new Object[1];
					os[0] = ( Strm );
					SBUtils.freeAndNil( os );
					( Strm ) = ( TElMemoryStream )os[0];
					
					byte[][] bs = new byte[1][];
					system.fpc_initialize_array_dynarr(bs, 0);
					byte[][] bs1 = bs;
					bs1[0] = ( Buf );
					SBUtils.releaseArray( bs1 );
					( Buf ) = bs1[0];
				}
				( Strm ) = ( DearmStrm );
			}
			catch ( Throwable e ) {
				// On failure the dearmored output is freed before the exception is rethrown,
				// because Strm has not taken it over yet.
				os = new Object[1];
				os[0] = ( DearmStrm );
				SBUtils.freeAndNil( os );
				( DearmStrm ) = ( TElMemoryStream )os[0];
				throw e;
			}
		}
		( Strm ).setPosition( 0L );
		Sig = new TElPGPSignatureEntity();
		try {
			try {
				// Packets are read until the position reaches the length. The one entity object is
				// reused, each loaded packet is copied into a new TElPGPSignature, and KeyIDs
				// grows by one 8-byte row.
				while (Strm.getLength() > Strm.getPosition()) {
					(( TElPGPEntity )Sig).loadFromStream( Strm );
					FSignatures.add( new TElPGPSignature( Sig ) );
					KeyIDs = (byte[][]) system.fpc_setlength_dynarr_multidim(KeyIDs, new byte[ (KeyIDs != null ? KeyIDs.length : 0) + 1][8], false,  2, (char) 66 );
					system.fpc_copy_shallow_array(Sig.getKeyID(), KeyIDs[(KeyIDs != null ? KeyIDs.length : 0)-1], -1, -1);
				}
			}
			finally {
				os = new Object[1];
				os[0] = ( Strm );
				SBUtils.freeAndNil( os );
				( Strm ) = ( TElMemoryStream )os[0];
			}
		}
		finally {
			os = new Object[1];
			os[0] = ( Sig );
			SBUtils.freeAndNil( os );
			( Sig ) = ( TElPGPSignatureEntity )os[0];
		}
		if ( FOnSigned.method.code != null ) {
			FOnSigned.invoke( this, KeyIDs, TSBPGPSignatureType.stDetached );
		}
		// The pools are rebuilt from scratch for this document: a binary pool, a text pool in
		// normal mode, and a text pool in compatibility mode.
		FHashingPool.clear();
		FTextHashingPool.clear();
		FBuggyTextHashingPool.clear();
		FHashingPool.setDataIsText( false );
		FTextHashingPool.setDataIsText( true );
		FTextHashingPool.setCompMode( false );
		FBuggyTextHashingPool.setDataIsText( true );
		FBuggyTextHashingPool.setCompMode( true );
		TextSig = false;
		BinSig = false;
		{
			// BinSig and TextSig record which pools are needed, so the document is hashed only by
			// those pools.
			I = 0;
			final int __stop = FSignatures.getCount() - 1;
			if ( I <= __stop )
				do
					if ( !(( TElPGPSignature )FSignatures.getItem( I )).getIsTextSignature() ) {
						FHashingPool.add(((TElPGPSignature)FSignatures.getItem(I)).getHashAlgorithm(), true);
						BinSig = true;
					}
					else {
						FTextHashingPool.add(((TElPGPSignature)FSignatures.getItem(I)).getHashAlgorithm(), true);
						FBuggyTextHashingPool.add(((TElPGPSignature)FSignatures.getItem(I)).getHashAlgorithm(), true);
						TextSig = true;
					}
				while ( I++ != __stop );
		}
		ReadBuf = (byte[]) system.fpc_setlength_dynarr_generic(ReadBuf, new byte[65536], false,  true );
		do {
			// For example, a SourceStreamCount of 70000 reads 65536 bytes and then 4464, the count
			// reaches 0 and the loop ends. With an undefined length the loop runs until a read
			// returns 0.
			if (SourceStreamCount >= 0) {
				ToRead = SBPGPUtils.min64(65536, SourceStreamCount);
			}
			else {
				ToRead = 65536;
			}
			ReadBytes = ASourceStream.read( ReadBuf, 0, (int)ToRead );
			// A zero-byte read ends hashing early, even if a known count still had bytes left.
			if (ReadBytes == 0) break;
			if (BinSig) {
				FHashingPool.update( ReadBuf, 0, ReadBytes );
			}
			if (TextSig) {
				FTextHashingPool.update( ReadBuf, 0, ReadBytes );
				FBuggyTextHashingPool.update( ReadBuf, 0, ReadBytes );
			}
			if (SourceStreamCount >= 0) {
				// ReadBytes is masked to an unsigned 32-bit value before the subtraction; a
				// non-negative int is unchanged by the mask.
				SourceStreamCount -= ReadBytes & 0xffffffffL;
			}
		}
		while (!((SourceStreamCount < 0) ? (ReadBytes == 0) : (SourceStreamCount <= 0)));
		byte[][] bs = new byte[1][];
		system.fpc_initialize_array_dynarr(bs, 0);
		byte[][] bs1 = bs;
		bs1[0] = ( ReadBuf );
		SBUtils.releaseArray( bs1 );
		( ReadBuf ) = ( byte[] )bs1[0];
		// Only the pools that received data are finalized.
		if (BinSig) {
			FHashingPool.nFinalize();
		}
		if (TextSig) {
			FTextHashingPool.nFinalize();
			FBuggyTextHashingPool.nFinalize();
		}
		Sigs = (TElPGPSignature[]) system.fpc_setlength_dynarr_generic(Sigs, new TElPGPSignature[FSignatures.getCount()], false,  true );
		TSBPGPSignatureValidity[] validitys1 = new TSBPGPSignatureValidity[FSignatures.getCount()];
		system.fpc_initialize_array_object(validitys1, 0, TSBPGPSignatureValidity.svValid);
		Vals = (TSBPGPSignatureValidity[]) system.fpc_setlength_dynarr_generic(Vals, validitys1, false,  true );
		{
			I = 0;
			final int __stop = FSignatures.getCount() - 1;
			if ( I <= __stop )
				do
					if ( !(( TElPGPSignature )FSignatures.getItem( I )).getIsTextSignature() ) {
						Index = FHashingPool.getContextByAlgorithm(((TElPGPSignature)FSignatures.getItem(I)).getHashAlgorithm());
						if (Index >= 0) {
							Val = verifySignature((TElPGPSignature)FSignatures.getItem(I), FHashingPool.getHashFunctions(Index));
						}
						else {
							Val = TSBPGPSignatureValidity.svUnknownAlgorithm;
						}
						Sigs[I] = (( TElPGPSignature )FSignatures.getItem( I ));
						Vals[I] = Val;
					}
					else {
						Index = FTextHashingPool.getContextByAlgorithm(((TElPGPSignature)FSignatures.getItem(I)).getHashAlgorithm());
						if (Index >= 0) {
							Val = verifySignature((TElPGPSignature)FSignatures.getItem(I), FTextHashingPool.getHashFunctions(Index));
							// Here the compatibility-mode retry happens only when the first
							// result's ordinal is 1, whereas internalDecryptAndVerify retries on
							// any nonzero ordinal. If the compatibility pool lacks the algorithm,
							// the first result stands.
							if (Val.fpcOrdinal() == 1) {
								Index = FBuggyTextHashingPool.getContextByAlgorithm(((TElPGPSignature)FSignatures.getItem(I)).getHashAlgorithm());
								if (Index >= 0) {
									Val = verifySignature((TElPGPSignature)FSignatures.getItem(I), FBuggyTextHashingPool.getHashFunctions(Index));
								}
							}
						}
						else {
							Val = TSBPGPSignatureValidity.svUnknownAlgorithm;
						}
						Sigs[I] = (( TElPGPSignature )FSignatures.getItem( I ));
						Vals[I] = Val;
					}
				while ( I++ != __stop );
		}
		// Results are reported in the same order as the signatures in FSignatures.
		if ( FOnSignatures.method.code != null ) {
			FOnSignatures.invoke( this, Sigs, Vals );
		}
		Sigs = new TElPGPSignature[0];
		validitys = new TSBPGPSignatureValidity[0];
		system.fpc_initialize_array_object(validitys, 0, TSBPGPSignatureValidity.svValid);
		Vals = validitys;
	}

	/**
	 * Runs a dearmoring stream over Count bytes of InStream and writes the decoded bytes to
	 * OutStream; parentFrame is not used. The dearmoring stream is freed even when processing
	 * throws.
	 */
	public static final void dearmorSignatures(TElPGPDetachedVerifyingFrame parentFrame, TElStream InStream, TElStream OutStream, int Count)
	{
		TElPGPDearmoringStream Strm;
		Object[] os;
		

		os = null;
		Strm = new TElPGPDearmoringStream();
		try {
			Strm.processStream( InStream, OutStream, Count );
		}
		finally {
		os = new Object[1];
		os[0] = ( Strm );
		SBUtils.freeAndNil( os );
		( Strm ) = ( TElPGPDearmoringStream )os[0];
		}
	}

	/**
	 * Encryption algorithm of the message, or -1 if the message is not encrypted.
	 */
	public int getEncryptionAlgorithm()
	{
		int result;
		result = FEncryptionAlgorithm;
		return result;
	}

	/**
	 * Compression algorithm of the message, or 0 if the message is not compressed.
	 */
	public int getCompressionAlgorithm()
	{
		int result;
		result = FCompressionAlgorithm;
		return result;
	}

	/**
	 * Protection method for the message, if it is encrypted.
	 */
	public TSBPGPProtectionType getProtection()
	{
		TSBPGPProtectionType result;
		result = FProtection;
		return result;
	}

	/**
	 * Holds the input consumed by the first unit in the last decryptAndVerify run that reached
	 * completion; verifyDetached leaves it unchanged.
	 */
	public long getProcessedLength()
	{
		long result;
		result = FProcessedLength;
		return result;
	}

	/**
	 * Allows to specify an output stream where the decrypted data will be stored to. Overrides OnCreateOutputStream.
	 */
	public TElStream getOutputStream()
	{
		TElStream result;
		result = FOutputStream;
		return result;
	}

	/**
	 * The stream stays owned by the caller. unenvelopingStreamInfo reads it when output starts, so
	 * it needs to be set before the run.
	 */
	public void setOutputStream(TElStream __fpc_newval__)
	{
		FOutputStream = __fpc_newval__;
	}

	/**
	 * Identifies the keyring with private keys to use for decryption.
	 */
	public TElPGPKeyring getDecryptingKeys()
	{
		TElPGPKeyring result;
		result = FDecryptingKeys;
		return result;
	}

	/**
	 * Identifies the keyring with public keys to use for signature verification.
	 */
	public TElPGPKeyring getVerifyingKeys()
	{
		TElPGPKeyring result;
		result = FVerifyingKeys;
		return result;
	}

	/**
	 * If set, the reader will output the decrypted data to the specified file.
	 */
	public TSBString getOutputFile()
	{
		TSBString result;
		// Returns a copy, so changing the result does not change the stored name; setOutputFile
		// copies in the same way.
		result = new TSBString();
		( FOutputFile ).fpcDeepCopy( result );
		return result;
	}

	public void setOutputFile(TSBString __fpc_newval__)
	{
		( __fpc_newval__ ).fpcDeepCopy( FOutputFile );
	}

	/**
	 * If set, this property defines an arbitrary passphrase which will be used by the reader when decrypting symmetrically encrypted data encountered in the input file or stream.
	 */
	public String getPassphrase()
	{
		String result;
		result = FPassphrase;
		return result;
	}

	/**
	 * A non-empty value answers symmetric passphrase requests without firing OnPassphrase.
	 */
	public void setPassphrase(String __fpc_newval__)
	{
		FPassphrase = __fpc_newval__;
	}

	/**
	 * If set, this property defines an arbitrary passphrase which will be used by the reader when decrypting passphrase-protected keys. 
	 */
	public TSBString getKeyPassphrase()
	{
		TSBString result;
		// Returns a copy of the stored key passphrase; a non-empty value answers key passphrase
		// requests without firing OnKeyPassphrase.
		result = new TSBString();
		( FKeyPassphrase ).fpcDeepCopy( result );
		return result;
	}

	public void setKeyPassphrase(TSBString __fpc_newval__)
	{
		( __fpc_newval__ ).fpcDeepCopy( FKeyPassphrase );
	}

	/**
	 * Defines memory consumption strategy to use.
	 */
	public TSBPGPMemoryConsumptionStrategy getMemoryConsumptionStrategy()
	{
		TSBPGPMemoryConsumptionStrategy result;
		result = FMemoryConsumptionStrategy;
		return result;
	}

	/**
	 * Takes effect only for processing units created after this call.
	 */
	public void setMemoryConsumptionStrategy(TSBPGPMemoryConsumptionStrategy __fpc_newval__)
	{
		FMemoryConsumptionStrategy = __fpc_newval__;
	}


	/**
	 * Returns the file system adapter currently set for the component. 
	 */
	public TElCustomFileSystemAdapter getFileSystemAdapter()
	{
		TElCustomFileSystemAdapter result;
		result = FFileSystemAdapter;
		return result;
	}

	/**
	 * Defines whether the engine should ignore data packet length fields while parsing messages.
	 */
	public boolean getIgnoreDataPacketLengths()
	{
		boolean result;
		result = FIgnoreDataPacketLengths;
		return result;
	}

	/**
	 * Takes effect only for processing units created after this call.
	 */
	public void setIgnoreDataPacketLengths(boolean __fpc_newval__)
	{
		FIgnoreDataPacketLengths = __fpc_newval__;
	}


	/**
	 * When DecryptAndVerify or VerifyDetached are called with a zero count, determines if the data should be read from the input stream until the end is reached, overriding the stream length value. 
	 */
	public boolean getUndefInputLength()
	{
		boolean result;
		result = FUndefInputLength;
		return result;
	}

	/**
	 * The value is read when an operation starts and again at each progress report in
	 * decryptAndVerify, so it is meant to change only between runs.
	 */
	public void setUndefInputLength(boolean __fpc_newval__)
	{
		FUndefInputLength = __fpc_newval__;
	}


	/**
	 * This event fires when the engine encounters armored input data.
	 */
	public TSBPGPArmoredEvent getOnArmored()
	{
		TSBPGPArmoredEvent result;
		// Event getters return a copy of the holder, and setters copy into the stored holder, so a
		// handler takes effect only through the setter.
		result = new TSBPGPArmoredEvent();
		FOnArmored.fpcDeepCopy( result );
		return result;
	}

	public void setOnArmored(TSBPGPArmoredEvent __fpc_newval__)
	{
		__fpc_newval__.fpcDeepCopy( FOnArmored );
	}

	/**
	 * This event fires when the engine encounters compressed data.
	 */
	public TNotifyEvent getOnCompressed()
	{
		TNotifyEvent result;
		result = new TNotifyEvent();
		FOnCompressed.fpcDeepCopy( result );
		return result;
	}

	public void setOnCompressed(TNotifyEvent __fpc_newval__)
	{
		__fpc_newval__.fpcDeepCopy( FOnCompressed );
	}

	/**
	 * This event fires when the engine encounters encrypted data.
	 */
	public TSBPGPEncryptedEvent getOnEncrypted()
	{
		TSBPGPEncryptedEvent result;
		result = new TSBPGPEncryptedEvent();
		FOnEncrypted.fpcDeepCopy( result );
		return result;
	}

	public void setOnEncrypted(TSBPGPEncryptedEvent __fpc_newval__)
	{
		__fpc_newval__.fpcDeepCopy( FOnEncrypted );
	}

	/**
	 * This event fires to request an output stream for the processed data.
	 */
	public TSBPGPCreateOutputStreamEvent getOnCreateOutputStream()
	{
		TSBPGPCreateOutputStreamEvent result;
		result = new TSBPGPCreateOutputStreamEvent();
		FOnCreateOutputStream.fpcDeepCopy( result );
		return result;
	}

	public void setOnCreateOutputStream(TSBPGPCreateOutputStreamEvent __fpc_newval__)
	{
		__fpc_newval__.fpcDeepCopy( FOnCreateOutputStream );
	}

	/**
	 * This event fires to request the name of the output file where the decrypted data should be placed.
	 */
	public TSBPGPRequestOutputFileEvent getOnRequestOutputFile()
	{
		TSBPGPRequestOutputFileEvent result;
		result = new TSBPGPRequestOutputFileEvent();
		FOnRequestOutputFile.fpcDeepCopy( result );
		return result;
	}

	public void setOnRequestOutputFile(TSBPGPRequestOutputFileEvent __fpc_newval__)
	{
		__fpc_newval__.fpcDeepCopy( FOnRequestOutputFile );
	}

	/**
	 * The handler fires when a decrypting stream needs a secret key passphrase and KeyPassphrase
	 * is empty; without a handler the request is answered with Cancel set true.
	 */
	public TSBPGPKeyPassphraseEvent getOnKeyPassphrase()
	{
		TSBPGPKeyPassphraseEvent result;
		result = new TSBPGPKeyPassphraseEvent();
		FOnKeyPassphrase.fpcDeepCopy( result );
		return result;
	}

	public void setOnKeyPassphrase(TSBPGPKeyPassphraseEvent __fpc_newval__)
	{
		__fpc_newval__.fpcDeepCopy( FOnKeyPassphrase );
	}

	/**
	 * This event fires to request a symmetric passphrase.
	 */
	public TSBPGPPassphraseEvent getOnPassphrase()
	{
		TSBPGPPassphraseEvent result;
		result = new TSBPGPPassphraseEvent();
		FOnPassphrase.fpcDeepCopy( result );
		return result;
	}

	public void setOnPassphrase(TSBPGPPassphraseEvent __fpc_newval__)
	{
		__fpc_newval__.fpcDeepCopy( FOnPassphrase );
	}

	/**
	 * This event fires to update the progress of data processing.
	 */
	public TSBPGPProgressEvent getOnProgress()
	{
		TSBPGPProgressEvent result;
		result = new TSBPGPProgressEvent();
		FOnProgress.fpcDeepCopy( result );
		return result;
	}

	public void setOnProgress(TSBPGPProgressEvent __fpc_newval__)
	{
		__fpc_newval__.fpcDeepCopy( FOnProgress );
	}

	/**
	 * This event should inform the program that signatures have been encountered in the message.
	 */
	public TSBPGPSignedEvent getOnSigned()
	{
		TSBPGPSignedEvent result;
		result = new TSBPGPSignedEvent();
		FOnSigned.fpcDeepCopy( result );
		return result;
	}

	public void setOnSigned(TSBPGPSignedEvent __fpc_newval__)
	{
		__fpc_newval__.fpcDeepCopy( FOnSigned );
	}

	/**
	 * This event will be raised when a message containing signatures is processed.  
	 */
	public TSBPGPSignaturesEvent getOnSignatures()
	{
		TSBPGPSignaturesEvent result;
		result = new TSBPGPSignaturesEvent();
		FOnSignatures.fpcDeepCopy( result );
		return result;
	}

	public void setOnSignatures(TSBPGPSignaturesEvent __fpc_newval__)
	{
		__fpc_newval__.fpcDeepCopy( FOnSignatures );
	}

	/**
	 * This event fires when the engine starts extracting a file from an OpenPGP container. 
	 */
	public TSBPGPFileExtractionStartEvent getOnFileExtractionStart()
	{
		TSBPGPFileExtractionStartEvent result;
		result = new TSBPGPFileExtractionStartEvent();
		FOnFileExtractionStart.fpcDeepCopy( result );
		return result;
	}

	public void setOnFileExtractionStart(TSBPGPFileExtractionStartEvent __fpc_newval__)
	{
		__fpc_newval__.fpcDeepCopy( FOnFileExtractionStart );
	}

	/**
	 * This event fires when the processed data is a .tar archive, to decide whether its files should be extracted. 
	 */
	public TSBPGPMultipleFilesFoundEvent getOnMultipleFilesFound()
	{
		TSBPGPMultipleFilesFoundEvent result;
		result = new TSBPGPMultipleFilesFoundEvent();
		FOnMultipleFilesFound.fpcDeepCopy( result );
		return result;
	}

	public void setOnMultipleFilesFound(TSBPGPMultipleFilesFoundEvent __fpc_newval__)
	{
		__fpc_newval__.fpcDeepCopy( FOnMultipleFilesFound );
	}

	/**
	 * This event fires when a temporary stream needs to be created. 
	 */
	public TSBPGPTemporaryStreamEvent getOnTemporaryStream()
	{
		TSBPGPTemporaryStreamEvent result;
		result = new TSBPGPTemporaryStreamEvent();
		FOnTemporaryStream.fpcDeepCopy( result );
		return result;
	}

	/**
	 * Used only for .tar payloads with extraction enabled. A stream returned with FreeOnFinish
	 * true is freed at the end of the run.
	 */
	public void setOnTemporaryStream(TSBPGPTemporaryStreamEvent __fpc_newval__)
	{
		__fpc_newval__.fpcDeepCopy( FOnTemporaryStream );
	}

}
