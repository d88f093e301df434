import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Persistent storage for the top 3 scores achieved by the player.
 *
 */
public final class HighScores extends RecordStoreBase
{
	/**
	 * Top three scores, highest first; records 1 to 3 hold scores[0] to scores[2] as 4-byte ints.
	 */
	public int[] scores = new int[3];
	public int insertIndex = -1;

	/**
	 * Constructor.
	 */
	public HighScores(String name)
	{
		super(name);
		// Defaults stay in use until loadScores replaces them; createRecords writes them.
		this.resetDefaults();
	}


	/**
	 * Resets the high scores array to the default values.
	 */
	private void resetDefaults()
	{
		this.scores[0] = 300;
		this.scores[1] = 200;
		this.scores[2] = 100;
	}


	/**
	 * Opens the score store and closes it again.
	 * @exception Exception thrown if an exeptional condition occurs.
	 */
	public final void openScores() throws Exception
	{
		try
		{
			this.openStore();

			if (this.recordStore != null)
			{
				this.closeStore();
			}
		}
		catch(Exception e)
		{
			if (this.recordStore != null)
			{
				this.closeStore();
			}
			throw new Exception("Error loading Scores" + e);
		}
	}


	/**
	 * Inserts the score to the internal array; if necessary, it moves
	 * existing items accordingly and updates the persistant storage.
	 * @return an array containing the high scores.
	 * @exception Exception thrown if the data cannot be updated.
	 */
	public final int[] submitScore(int score) throws Exception
	{
		try
		{
			this.openStore();

			// Strict '>' means a tie does not displace an entry. Example: 300,200,100 and a score
			// of 250 give 300,250,200 with insertIndex 1.
			if (score > this.scores[0])
			{
				this.scores[2] =  this.scores[1];
				this.scores[1] =  this.scores[0];
				this.scores[0] = score;

				insertIndex = 0;
			}
			else if (score > this.scores[1])
			{
				this.scores[2] =  this.scores[1];
				this.scores[1] = score;
				insertIndex = 1;
			}
			else if (score > this.scores[2])
			{
				this.scores[2] = score;
				insertIndex = 2;
			}
			else
			{
				insertIndex = -1;
			}

			// The store is written only when the ranking changed.
			if (insertIndex > -1)
			{
				this.saveScores();
			}

			if (this.recordStore != null)
			{
				this.closeStore();
			}
		}
		catch (Exception e)
		{
			// The store opened above is closed before the failure is passed on.
			if (this.recordStore != null)
			{
				this.closeStore();
			}
			throw new Exception(this.recordName+"::updateScores::"+e);
		}
		// Returns the internal array itself.
		return this.scores;
	}


	/**
	 * Loads the scores from the store.
	 * @exception Exception thrown if the data cannot be loaded.
	 */
	public final void loadScores() throws Exception
	{
		try
		{
			for (int i=0; i<3; i++)
			{
				// Record IDs start at 1; the store must be open and hold the three records.
				byte[] data = this.recordStore.getRecord(i+1);
				DataInputStream dataStream =
					new DataInputStream(new ByteArrayInputStream(data, 0, data.length));
				this.scores[i] = dataStream.readInt();
			}
		}
		catch (Exception e)
		{
			throw new Exception(this.recordName+"::loadData::"+e);
		}
	}


	/**
	 * Creates the default records (scores) in the persistant storage area.
	 * @exception Exception thrown if the data cannot be created.
	 */
	public final void createRecords() throws Exception
	{
		try
		{
			for (int i=0; i<3; i++)
			{
				byte[] buffer;
				// 12 is only the initial buffer size; each record holds one 4-byte int.
				ByteArrayOutputStream byteStream = new ByteArrayOutputStream(12);
				DataOutputStream dataStream      = new DataOutputStream(byteStream);

				dataStream.writeInt(this.scores[i]);
				dataStream.flush();
				dataStream.close();

				buffer = byteStream.toByteArray();
				// In a new store addRecord assigns IDs 1, 2 and 3 in this order, matching
				// getRecord(i+1).
				recordStore.addRecord(buffer, 0, buffer.length);
			}
		}
		catch (Exception e)
		{
			throw new Exception(this.recordName+"::createDefaultData::"+e);
		}
	}


	/**
	 * Writes the scores to the existing records of the store.
	 * @exception Exception thrown if the data cannot be saved.
	 */
	private void saveScores() throws Exception
	{
		try
		{
			for (int i=0; i<3; i++)
			{
				byte[] buffer;
				ByteArrayOutputStream byteStream = new ByteArrayOutputStream(12);
				DataOutputStream dataStream = new DataOutputStream(byteStream);

				dataStream.writeInt(this.scores[i]);
				dataStream.flush();
				dataStream.close();

				buffer = byteStream.toByteArray();
				// Overwrites the records in place, so they must already exist.
				recordStore.setRecord(i+1, buffer, 0, buffer.length);
			}
		}
		catch (Exception e)
		{
			throw new Exception(this.recordName+"::updateData::"+e);
		}
	}
}
