placeholder engine model Honda_Civic
