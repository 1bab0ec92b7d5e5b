package app.fileio;

import app.sequencer.BandLayout;
import app.sequencer.ChannelView2;
import app.sequencer.EmulatorCore;
import app.sequencer.EventTimeline;
import app.sequencer.GridView;
import app.sequencer.MultiChannelView;
import app.sequencer.MultiTrack;
import app.sequencer.Sequencer;
import app.sequencer.SynthTrack;
import app.core.SecondaryPlaybackSession;
import app.ui.StatusListener;
import app.util.ResettableInputStream;
import synth2.LoadAbortedException;
import sampler.SamplePool;
import java.io.IOException;

// Loads a project file from a stream: reads the header, then the sample block and the sequence,
// pattern and note data, reporting progress to a listener.
// Members used here, declared in other parts:
//   private static void readBoolArray(DataInputStream stream, boolean[] flags) throws IOException
//   private static RuntimeException wrapIoException(IOException e)
//   private static int zeroIfAtLeast(int a, int b)
//   private static boolean readBoolean(InputStream stream) throws IOException
//   private static String expectChunk(DataInputStream stream, String name) throws IOException
//   private static void readSamplesBlock(ResettableInputStream input, String path, StatusListener listener, Envelope envelope) throws IOException
//   private static void readDrumPattern(ResettableInputStream input, SynthTrack synth, boolean fresh, short version, StatusListener listener, Envelope envelope) throws IOException
//   private static void readNotes(ResettableInputStream input, EventTimeline events, int version) throws IOException
//   private static void readChannel(ResettableInputStream input, ChannelView2 channel, byte[] buffer, boolean fresh, short version, StatusListener listener, Envelope envelope) throws IOException
//   private static double readDouble(InputStream stream) throws IOException
//   private static short readShort(InputStream stream) throws IOException
//   private static void readFmPattern(ResettableInputStream input, MultiTrack multi, short version) throws IOException
//   private static void readMelodyPattern(ResettableInputStream input, MultiChannelView multiChannel, short version) throws IOException
//   private static void readSettings(ResettableInputStream input, GridView grid) throws IOException
//   private static float readFloat(InputStream stream) throws IOException
public class ProjectFileIo {

	/**
	 * Reads one project in the fixed file order: four-byte tag, version, the sample block (GPPP
	 * files only), per-line flags (before version 41), global values, then the GPPS, TSEQ, DSEQ,
	 * SSEQ, ESEQ and MSEQ sections. Every read depends on the previous one leaving the stream at
	 * the right byte, so steps cannot be reordered or skipped.
	 */
	public static SynthState load(ResettableInputStream input, String path, String filename, StatusListener listener) {

		Envelope envelope = new Envelope();
		// The same Envelope instance is handed to the sample, drum and channel readers.
		envelope.reset();
		
		try {
			
			boolean[] mutesByLine;
			boolean[] solosByLine;
			boolean[] locksByLine;
			boolean[] recordsByLine;
			
			// Builds the tag from four single reads. If the stream ends early, the bytes match
			// neither tag and the header is rejected.
			String fileType = "" + (char)input.read() + (char)input.read() + (char)input.read() + (char)input.read();
			boolean isMasterFile = true;
			// GPPR files carry no sample block. GPPP files do, and it is read right after the
			// version.
			if ("GPPR".equals(fileType)) {
				isMasterFile = false;
			} else if("GPPP".equals(fileType)) {
				isMasterFile = true;
			} else {
				throw new RuntimeException("ERROR: Corrupt File Header, unsupported root chunk:" + fileType);
			}

			short dataVersion = readShort(input);
			
			// Versions up to 46 load. Anything newer is refused before any further data is read.
			if(dataVersion>46) {
				throw new FormatVersionException("The file you're trying to load is from a newer version of the application! Please update the application to the latest version.");
			}

			if(isMasterFile) {
				readSamplesBlock(input,path,listener,envelope);
			}


			// Every track instance in this load comes from this one sequencer.
			Sequencer sequencer = SecondaryPlaybackSession.secondaryWindow;

			//Global params

	        SynthState synthState = new SynthState();
	        
	        synthState.fileName = filename;
	        
	        int maxLines = EmulatorCore.pageSize;
	        
	        //Track control flags
	        if(dataVersion<41) {
		        // Before version 41, the mute, solo, lock and record flags are stored once per
		        // line, pageSize entries each, in this order. Each drum slot later takes them by
		        // its index.
		        mutesByLine = new boolean[maxLines];
		        solosByLine = new boolean[maxLines];
		        locksByLine = new boolean[maxLines];
		        recordsByLine = new boolean[maxLines];
		        
		        readBoolArray(input,mutesByLine);
		        readBoolArray(input,solosByLine);
		        readBoolArray(input,locksByLine);
		        readBoolArray(input,recordsByLine);
		        
	        } else {
	        	// These arrays stay null from version 41 on. They are read only under the same
	        	// version<41 check further down.
	        	mutesByLine = null;
	        	solosByLine = null;
	        	locksByLine=null;
	        	recordsByLine=null;
	        }

	        synthState.firstGlobalFlag = readBoolean(input);
	        synthState.secondGlobalFlag = readBoolean(input);
	        synthState.thirdGlobalFlag = readBoolean(input);
	        synthState.fourthGlobalFlag = readBoolean(input);

	        synthState.globalValue = readFloat(input);

	        synthState.firstGlobalByte = (byte) input.read();
	        synthState.secondGlobalByte = (byte) input.read();
	        
	        if(dataVersion>=45) {
	        	synthState.globalScale = readDouble(input);
	        }else {
	        	// Before version 45 no scale is stored. A version 44 file gets 16.0.
	        	synthState.globalScale = 16.0;
	        }
	        
	        // Before version 43 the extended block is absent, so it loads as disabled with all
	        // values at 0.0.
	        if(dataVersion>=43) {
	        	synthState.extendedEnabled = readBoolean(input);
	        	synthState.extendedFirst = readDouble(input);

	        	synthState.extendedSecond = readDouble(input);
	        	synthState.extendedThird = readDouble(input);
	        }else {
	        	synthState.extendedEnabled = false;
	        	synthState.extendedFirst = 0.0;

	        	synthState.extendedSecond = 0.0;
	        	synthState.extendedThird = 0.0;
	        }
	        
	        // onStart is called after each global block, track and note block, so it fires many
	        // times per load.
	        if(listener!=null) listener.onStart();
	        
	        // The global values must end exactly at this chunk tag.
	        expectChunk(input,"GPPS");

	        
			//Grid Sequences

	        int bandCount = EmulatorCore.threshold;
	        
	        expectChunk(input,"TSEQ");

	        GridView snapshotMulti;
	        GridView gridView=null;
	        boolean isNewGrid;
	        
        	SynthState.Slot tGridSlot = new SynthState.Slot();
        	tGridSlot.selectedIndex = zeroIfAtLeast(input.readByte(),bandCount);
        	int tGridCount = input.readByte();
			tGridSlot.tracks = new BandLayout[bandCount];
			
        	// Stored entries past bandCount must still be read to keep the stream aligned. They
        	// all go into one shared track created with false and are never kept.
        	for(int i = 0; i<tGridCount; i++) {
        		try {
	        		if(i<bandCount) {
	        			isNewGrid = true;
	        			snapshotMulti = sequencer.getSnapshotTrack(isNewGrid);
	        		} else {
	        			isNewGrid = false;
	        			if(gridView==null) gridView = sequencer.getSnapshotTrack(isNewGrid);
	        			
	        			snapshotMulti = gridView;
	        		}

    					readSettings(input,snapshotMulti);

            			// Every index below bandCount is filled either here or in the catch, so a
            			// successful pass leaves no null slot there.
            			if(isNewGrid) tGridSlot.tracks[i] = snapshotMulti;
        				
        			} catch (Exception e) {
        				// A track that fails to load is replaced by a fresh one and the error is noted
        				if(i<bandCount) {
	        				tGridSlot.tracks[i] = sequencer.getSnapshotTrack(true);
	        				synthState.hadLoadErrors = true;
        				}
        			}

        			if(listener!=null) listener.onStart();

        	}

        	// When a file holds fewer tracks than bandCount, the rest get fresh tracks. For
        	// example, 3 stored with bandCount 8 fills indexes 3 to 7.
        	if(tGridCount<bandCount) {
        		for(int i=tGridCount; i<bandCount; i++) {
        			tGridSlot.tracks[i] = sequencer.getSnapshotTrack(true);
        			
        			if(listener!=null) listener.onStart();
        		}
        	}

        	
        	EventTimeline grid = new EventTimeline();
			readNotes(input, grid, dataVersion);

        	if(listener!=null) listener.onStart();
        	
        	tGridSlot.timeline = grid;
        	
        	synthState.gridSequence = tGridSlot;


			//Drum Sequences

	        maxLines = EmulatorCore.pageSize;
	        // Slots at index pageSize or above are read into one shared scratch slot. They end up
	        // as null in the array, which is still sized to the stored count.
	        int bars = input.readByte();

	        SynthState.Slot[] dseq = new SynthState.Slot[bars];

	        SynthState.Slot snapshot2 = null;
	        SynthState.Slot template2;
	        
	        SynthTrack snapshot;
	        SynthTrack template;
	        
	        int loadOffset;
	        boolean isNewSlot;
	        
			for (int misc = 0; misc < bars; misc++) {
				expectChunk(input,"DSEQ");
				
				if(misc<maxLines) {
					template2 = new SynthState.Slot();
		        	
		        	loadOffset = misc;
		        	
		        	isNewSlot = true;
		        	
				} else {
					if(snapshot2==null) {
						snapshot2 = new SynthState.Slot();
					}
					
		        	template2 = snapshot2;
					
					loadOffset = misc;
					
					isNewSlot = false;
				}

				template2.selectedIndex = zeroIfAtLeast(input.readByte(),bandCount);
				template2.firstOption = readBoolean(input);
				template2.secondOption = readBoolean(input);
	        	int tBarCount =  input.readByte();
	        	template2.tracks = new BandLayout[bandCount];

	        	snapshot = null;
	        	
	        	for(int i = 0; i<tBarCount; i++) {
	        			try {
	        				if(isNewSlot && i<bandCount) {
	        					isNewGrid = true;
	        					template = sequencer.getSnapshotTrack2(loadOffset,isNewGrid);
	        				} else {
	        					isNewGrid = false;
	        					if(snapshot==null) snapshot = sequencer.getSnapshotTrack2(loadOffset,isNewGrid);
	        					template = snapshot;
	        				}

	        					readDrumPattern(input, template,isNewGrid,dataVersion,listener, envelope);
	        					
	        					// Pre-41 files have no per-track flags, so the file-level per-line
	        					// values are applied here.
	        					if(dataVersion<41) {

	        						template.muteFlag = mutesByLine[loadOffset];
	        						template.soloFlag = solosByLine[loadOffset];
	        						template.lockFlag = locksByLine[loadOffset];
	        						template.recordFlag = recordsByLine[loadOffset];
	        					}

	        					if(isNewGrid) template2.tracks[i] = template;
	        					
	            			} catch (LoadException ex) {
	            				if(ex.getCause() instanceof LoadAbortedException) {
	            					throw ex;
	            				} else if(isNewSlot && i<bandCount) {
	            					template2.tracks[i] = sequencer.getSnapshotTrack2(loadOffset,true);
	            					
	            					synthState.hadLoadErrors = true;
	            				}
	            			} catch (Exception e) {
	                				if(isNewSlot && i<bandCount) {
	            						template2.tracks[i] = sequencer.getSnapshotTrack2(loadOffset,true);
	                					
	                					synthState.hadLoadErrors = true;
	                				}
	            			}

	        			if(listener!=null) listener.onStart();
	        		
	        	}
	        	
	        	if(tBarCount<bandCount) {
	        		for(int i=tBarCount; i<bandCount; i++) {
	        			template2.tracks[i] = sequencer.getSnapshotTrack2(loadOffset,true);
	        			if(listener!=null) listener.onStart();
	        		}
	        	}
	        	
				
				// The note block is read even for a discarded slot, because skipping it would
				// misalign the following DSEQ chunk.
				if(isNewSlot) {
					grid = new EventTimeline();
	        		readNotes(input, grid, dataVersion);
	        		if(listener!=null) listener.onStart();

	        		dseq[loadOffset] = template2;
	        		dseq[loadOffset].timeline = grid;
				} else {
					// Read only to advance the stream. The result is dropped.
					readNotes(input, new EventTimeline(), dataVersion);
					dseq[loadOffset] = null;
				}
				

			}

			synthState.drumSequences = dseq;
			

			//Audio Sequences
			
	        bars = input.readByte();

	        // One 12-byte buffer is shared by every readChannel call in this section.
	        byte fn[] = new byte[12];
	        
	        // Audio slots use audioSequenceLimit as their limit, not pageSize.
	        maxLines = EmulatorCore.audioSequenceLimit;
	        
	        SynthState.Slot[] fseq = new SynthState.Slot[bars];
	        
	        snapshot2 = null;
        	

			for (int guitarFrame = 0; guitarFrame < bars; guitarFrame++) {
				expectChunk(input,"SSEQ");

				if(guitarFrame<maxLines) {
					template2 = new SynthState.Slot();
		        	
		        	loadOffset = guitarFrame;
		        	
		        	isNewSlot = true;
		        	
				} else {
					if(snapshot2==null) {
						snapshot2 = new SynthState.Slot();
					}
					
		        	template2 = snapshot2;
					
					loadOffset = guitarFrame;
					
					isNewSlot = false;
				}

				
				template2.selectedIndex = zeroIfAtLeast(input.readByte(),bandCount);
				template2.firstOption = readBoolean(input);
				template2.secondOption = readBoolean(input);
	        	int tBarCount =  input.readByte();
	        	template2.tracks = new BandLayout[bandCount];

	        	
	        	ChannelView2 audioTrack = null;
	        	
	        	for(int i = 0; i<tBarCount; i++) {
	        		try {
	        				ChannelView2 currentChannel;
	        				if(isNewSlot && i<bandCount) {
	        					isNewGrid = true;
	        					currentChannel = sequencer.getAudioTrack(guitarFrame,isNewGrid);
	        				} else {
	        					isNewGrid = false;
	        					if(audioTrack==null) audioTrack = sequencer.getAudioTrack(guitarFrame,isNewGrid);
	        					currentChannel = audioTrack;
	        				}

							readChannel(input, currentChannel, fn, isNewGrid, dataVersion, listener, envelope);

	        				if(isNewGrid) template2.tracks[i] = currentChannel;
	
	        			} catch (LoadException ex) {
	        				if(ex.getCause() instanceof LoadAbortedException) {
	        					throw ex;
	        				} else if(isNewSlot && i<bandCount) {
		        				template2.tracks[i] = sequencer.getAudioTrack(guitarFrame,true);
			        				
			        			synthState.hadLoadErrors = true;
	        				}
	        				
	            		} catch (Exception e) {
	        				if(isNewSlot && i<bandCount) {
		        				template2.tracks[i] = sequencer.getAudioTrack(guitarFrame,true);
			                				
			        			synthState.hadLoadErrors = true;
	        				}
	            		}

	        			
	        			if(listener!=null) listener.onStart();
	        			
	        	}
	        	
				if(tBarCount<bandCount) {
	        		for(int i=tBarCount; i<bandCount; i++) {
	        			template2.tracks[i] = sequencer.getAudioTrack(guitarFrame,true);
	        			if(listener!=null) listener.onStart();
	        		}
	        	}
				
				if(isNewSlot) {
					grid = new EventTimeline();
	        		readNotes(input, grid, dataVersion);
	        		if(listener!=null) listener.onStart();

	        		fseq[guitarFrame] = template2;
	        		fseq[guitarFrame].timeline = grid;
				} else {
					readNotes(input, new EventTimeline(), dataVersion);
					
					fseq[guitarFrame] = null;
				}

			}
			
			synthState.audioSequences = fseq;

			
			//FM Sequences
			
			expectChunk(input,"ESEQ");
			// The FM and melody sections hold a single slot each, with no slot count in the file.
			template2 = new SynthState.Slot();
			
			template2.selectedIndex = zeroIfAtLeast(input.readByte(),bandCount);
        	int tBarCount = input.readByte();
        	template2.tracks = new BandLayout[bandCount];
        	
        	MultiTrack fmTrack = null;
			for(int i = 0; i<tBarCount; i++) {
        		try {
        				MultiTrack currentFmTrack;
        				if(i<bandCount) {
        					isNewGrid = true;
        					currentFmTrack = sequencer.getAuxTrack(isNewGrid);
        				} else {
        					isNewGrid = false;
        					if(fmTrack==null) fmTrack = sequencer.getAuxTrack(isNewGrid);
        					currentFmTrack = fmTrack;
        				}

    					readFmPattern(input, currentFmTrack, dataVersion);

        				if(isNewGrid) template2.tracks[i] = currentFmTrack;
        				
        			} catch (Exception e) {
        				if(i<bandCount) {
	        				template2.tracks[i] = sequencer.getAuxTrack(true);
	        				synthState.hadLoadErrors = true;
        				}
        			}

        			if(listener!=null) listener.onStart();
        			
        	}
			
        	if(tBarCount<bandCount) {
        		for(int i=tBarCount; i<bandCount; i++) {
        			template2.tracks[i] = sequencer.getAuxTrack(true);
        			if(listener!=null) listener.onStart();
        		}
        	}
			
			grid = new EventTimeline();
			readNotes(input, grid, dataVersion);
			if(listener!=null) listener.onStart();

			template2.timeline = grid;
			
			synthState.fmSequence = template2;

			
			//Melody Sequences
			
			expectChunk(input,"MSEQ");
			template2 = new SynthState.Slot();
			
			template2.selectedIndex = zeroIfAtLeast(input.readByte(),bandCount);
        	tBarCount = input.readByte();
        	template2.tracks = new BandLayout[bandCount];
        	
        	MultiChannelView multiChannel = null;
			for(int i = 0; i<tBarCount; i++) {
        		try {
        				MultiChannelView currentMultiChannel;
        				if(i<bandCount) {
        					isNewGrid = true;
        					currentMultiChannel = sequencer.getInstrumentTrack(isNewGrid);
        				} else {
        					isNewGrid = false;
        					if(multiChannel==null) multiChannel = sequencer.getInstrumentTrack(isNewGrid);
        					currentMultiChannel = multiChannel;
        				}

    					readMelodyPattern(input, currentMultiChannel, dataVersion);

        				if(isNewGrid) template2.tracks[i] = currentMultiChannel;
        				
        			} catch (Exception e) {
        				if(i<bandCount) {
	        				template2.tracks[i] = sequencer.getInstrumentTrack(true);
	        				synthState.hadLoadErrors = true;
        				}
        			}

        			if(listener!=null) listener.onStart();
        			
        	}
			
        	if(tBarCount<bandCount) {
        		for(int i=tBarCount; i<bandCount; i++) {
        			template2.tracks[i] = sequencer.getInstrumentTrack(true);
        			if(listener!=null) listener.onStart();
        		}
        	}
			
			grid = new EventTimeline();
			readNotes(input, grid, dataVersion);
			if(listener!=null) listener.onStart();

			template2.timeline = grid;
			
			synthState.melodySequence = template2;
			
			{
				// Reached only when every section has loaded. Any exception above skips this call.
				SamplePool.endPending();
			}
			
			return synthState;
			
		} catch (IOException ex) {
			// IOExceptions are wrapped. Header and version errors are already runtime exceptions
			// and pass through unchanged.
			throw wrapIoException(ex);
		} finally {
			// The stream is closed on every exit, including failures. A close error is ignored so
			// it cannot replace the result or the original exception.
			try{input.close();} catch (IOException e){}
		}
	}
	
}
