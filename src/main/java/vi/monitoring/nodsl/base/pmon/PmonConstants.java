package vi.monitoring.nodsl.base.pmon;

/**
 * Konstanten der PMON-Messungen
 */
public interface PmonConstants {

	/**
	 * Art des Zugriffs, wie sie in der PMON-Zeile ausgegeben wird
	 */
	enum Operation {
		/**
		 * Printed by name as the last field of the PMON header, for example READ.
		 */
		READ, WRITE, LOCK
	}

	/**
	 * Messpunkte, die ein Aufrufer misst
	 */
	enum SamplingPoint {
		/**
		 * The friendly name and the operation appear in the PMON line, as in
		 * [PMON;Update;...;READ].
		 */
		UPDATE("Update", Operation.READ, true), //$NON-NLS-1$
		COMMIT("Commit", Operation.WRITE, true), //$NON-NLS-1$
		LOCK("Lock", Operation.LOCK, true), //$NON-NLS-1$
		LOAD_SCOPE("LoadScope", Operation.READ, true), //$NON-NLS-1$
		/** Wird auf dem Client gemessen und gehört nicht ins Serverlog */
		REMOTE_CALL("RemoteCall", Operation.READ, false); //$NON-NLS-1$

		private final String _friendlyName;
		private final Operation _operation;
		/**
		 * When false, as for REMOTE_CALL, the point is kept out of the server log.
		 */
		private final boolean _addToServerlog;

		private SamplingPoint(String friendlyName, Operation operation, boolean addToServerlog) {
			_friendlyName = friendlyName;
			_operation = operation;
			_addToServerlog = addToServerlog;
		}

		/**
		 * @return Name in der PMON-Zeile
		 */
		public String getFriendlyName() {
			return _friendlyName;
		}

		public Operation getOperation() {
			return _operation;
		}

		/**
		 * @return true, wenn ein Analyser mit diesem Messpunkt ins Serverlog geschrieben wird
		 */
		public boolean addToServerlog() {
			return _addToServerlog;
		}
	}
}
