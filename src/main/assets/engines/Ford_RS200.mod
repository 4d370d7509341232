placeholder engine model Ford_RS200
