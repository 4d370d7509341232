placeholder engine model BMW_M4
